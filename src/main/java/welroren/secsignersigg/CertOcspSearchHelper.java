/*
 * Turns the query parameters of a REST search into a CertOcspResp criteria template, runs it, and
 * then checks the revocation state of each hit one row at a time. findMatchingKeys drives the
 * flow. It parses the revocation parameters, builds the criteria through buildSearchCertOcspResp
 * (helped by parseBooleanParam and parseNameAttributes), calls prepareSearch and query, and then
 * keeps each candidate that matchesRevocationState accepts. The kept rows are returned as keys of
 * the form issuerId-serial, which fromRestKey splits back into a key object. createResponseSource
 * chooses the CRL or OCSP builder for the revocation data stored in a row. Sorting and date
 * parsing use members inherited from AbstractPatternPage.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.UsrCrtNameAttr;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserId;
import welroren.secsignerext.*;

/**
 * Builds the search criteria for the {@code CertOcspResp} table from the REST request parameters and filters
 * the found certificate+OCSP data sets by the requested revocation state. To this end, in an additional iteration
 * over the candidates fulfilling the query's criteria the revocation time of each candidate is looked up and
 * checked against the requested revocation state.
 */
public abstract class CertOcspSearchHelper extends AbstractPatternPage 
{
	/**
	 * Builds a {@link CertOcspResp} key object from the REST version of the certificate+OCSP data set key.
	 * 
	 * @param restKey
	 *           the OCSP certificate ID issuer ID and the certificate serial number joined by a hyphen
	 * 
	 * @throws ProcessingException
	 *            if the provided REST call key to reference the row of {@code CertOcspResp} 
	 *            has no valid format
	 */
	protected static CertOcspResp fromRestKey( String restKey )
				throws ProcessingException
	{
		// String.split drops trailing empty parts, so "17-" yields one part and is rejected below.
		// "-0A3F" yields an empty first part, which fails Long.valueOf and becomes a
		// ProcessingException. A key with a second hyphen, such as "17-0A-3F", yields three parts
		// and is rejected, so a serial number that contains a hyphen cannot be addressed this way.
		final String [] restKeyComp = restKey.split( "-" );
		if ((null != restKeyComp) &&
			 (2 == restKeyComp.length))
		{
			// Trimming lets a key with spaces around the hyphen, such as "17 - 0A3F", still parse,
			// because Long.valueOf does not accept surrounding whitespace.
			String ocspCertIDIssuerId = restKeyComp[0].trim();
			Objects.requireNonNull( ocspCertIDIssuerId,
																"The ocspCertIDIssuerId component of the REST call key '" +
																restKey + "' to reference a row in the table " + CertOcspResp.class.getSimpleName() +
																" is null." );
			String certSerialNum = restKeyComp[1].trim();
			Objects.requireNonNull( certSerialNum,
																"The certSerialNum component of the REST call key '" +
																restKey + "' to reference a row in the table " + CertOcspResp.class.getSimpleName() +
																" is null." );
			final CertOcspResp certOcspId = new CertOcspResp();
			try
			{
				// Long.valueOf throws NumberFormatException for non-digits and for values outside
				// the long range. That exception is wrapped into a ProcessingException whose
				// message quotes the whole key, and the original cause is kept.
				certOcspId.setOcspCertIDIssuerId( Long.valueOf( ocspCertIDIssuerId ) );
			}
			catch (NumberFormatException e)
			{
				throw new ProcessingException( "The REST call key '" + restKey + "' to reference a row in the table " + CertOcspResp.class.getSimpleName() +
																			" has no valid format.",
																			e );
			}
			// The serial number is stored as the trimmed text, with no check of its characters or
			// length. Only the issuer ID is validated as a number.
			certOcspId.setCertSerialNumber( certSerialNum );
			return certOcspId;
		}					
		// Reached whenever the split does not give exactly two parts, for example a key with no
		// hyphen at all or with more than one.
		throw new ProcessingException( "The REST call key '" + restKey + "' to reference a row in the table " + CertOcspResp.class.getSimpleName() +
																	" has no valid format." );
	}
	/**
	 * Provides the builder for the revocation data (CRL or OCSP response) saved in a certificate+OCSP data set.
	 * 
	 * @param certOcspId
	 *          a certificate+OCSP data set from the {@code CertOcspResp} table
	 *          
	 * @return an {@link OcspResponseSource} built from the revocation data of {@code certOcspId}
	 * 
	 * @throws ParseException
	 *           if the saved revocation data cannot be parsed 
	 * @throws IOException
	 *           if the saved revocation data cannot be read
	 */
	protected static OcspResponseSource createResponseSource( CertOcspResp certOcspId )
				throws ParseException,
							 IOException
	{
		// Both builders receive the same stored revocation bytes, and the row's CRL flag alone
		// decides how they are read. Parse and read errors from either constructor pass through to
		// the caller unchanged.
		if (certOcspId.isCrlResponse())
			return new CrlResponseBuilder( certOcspId.getRevocationData() );
		else
			return new OcspResponseBuilder( certOcspId.getRevocationData() );
	}
	/**
	 * Parses the revocation state parameters provided with the query.
	 * 
	 * @param requestParams
	 *          the {@link RequestParams} that contain the search criteria
	 *
	 * @throws BadRequestException
	 *           if a parameter is provided with incorrect format or value
	 */
	protected static RevocationFilter parseRevocationFilter( RequestParams requestParams )
				throws BadRequestException
	{
		// A null status means that no OCSP status criterion was requested. Any parsed number is
		// kept, including 101, which buildSearchCertOcspResp later leaves out of the column
		// criteria.
		Long ocspCertStatus = null;
		boolean revokedInCrlOrOcsp = false;
		String ocspCertStatus_s = requestParams.getParameter( "ocspCertStatus" );
		if (null != ocspCertStatus_s)
		{
			try
			{
				// Long.parseLong rejects text such as "good" or "1.0" and accepts "-1". Only the
				// value 101 also sets the combined revoked-in-CRL-or-OCSP flag; every other number
				// is just passed through as a status.
				final long ocsp_status = Long.parseLong( ocspCertStatus_s );
				if (101 == ocsp_status)
					revokedInCrlOrOcsp = true;
				// The parsed status is kept even for 101; the SQL builder leaves 101 out and searches
				// any other status like the other columns.
				ocspCertStatus = ocsp_status;
			}
			catch (NumberFormatException e)
			{
					  // A status that cannot be parsed is reported as a client error with code
					  // 400, and the parser's message and cause are attached.
					  throw new BadRequestException( "Could not parse the specified ocspCertStatus integer to filter certificates and OCSP responses: " +
																				e.getMessage(),
								  400,
								  e );					  	
			}
		}
		
		// The if/else chain below sets at most one of these two CRL flags, so a single request can
		// never ask for both "not listed" and "revoked" in a CRL.
		boolean revokedInCrl = false;
		boolean notListedInCrl = false;
		String crlCertStatus_s = requestParams.getParameter( "crlCertStatus" );
		if (null != crlCertStatus_s)
		{
			long crlCertStatus;
			try
			{		
				crlCertStatus = Long.parseLong( crlCertStatus_s );
			}
			catch (NumberFormatException e)
			{				  	
					  throw new BadRequestException( "Could not parse the specified crlCertStatus integer to filter certificates and OCSP responses: " +
																				e.getMessage(),
								  400,
								  e );
			}
			// Only 102 (not listed in the CRL) and 103 (revoked in the CRL) are accepted. Any
			// other number, such as 101 or 104, is rejected with 400 even though it parsed
			// correctly.
			if (102 == crlCertStatus)
				notListedInCrl = true;
			else if (103 == crlCertStatus)
				revokedInCrl = true;
			else
				throw new BadRequestException( "The specified crlCertStatus has the invalid value " + crlCertStatus + '.',
																			  400 );
		}
						
		// The filter keeps the raw OCSP status for the SQL criteria and the three flags for the
		// per-row check in matchesRevocationState.
		return new RevocationFilter( ocspCertStatus, revokedInCrlOrOcsp, revokedInCrl, notListedInCrl );
	}
	/**
	 * Tests if a certificate+OCSP data set matches the revocation state filters of the search request.
	 * 
	 * @param certOcspId
	 *          the {@link CertOcspResp} row whose revocation state has to be evaluated
	 * @param restKey
	 *          the REST key of {@code certOcspId}
	 * @param revocationFilter
	 *          the revocation state filters of the search request
	 * @param certOcspQuery
	 *          the query facility of the {@code CertOcspResp} table
	 * @param crlLookup
	 *          the lookup for revocation dates from CRLs
	 * @param orgId
	 *          the ID of the currently logged-in user's organisation
	 * @param conn
	 *          a database connection
	 *           
	 * @return {@code true} if the row matches the revocation state filters
	 * 
	 * @throws BadRequestException
	 * if the revocation state filters are an illegal combination
	 */
	protected static boolean matchesRevocationState( CertOcspResp certOcspId,
																									 String restKey,
																									 RevocationFilter revocationFilter,
			   																						 CertOcspQuery certOcspQuery,
																									 CrlDateLookup crlLookup,
			   																						 Long orgId,
																									 Connection conn )
			throws BadRequestException
	{
		// Without revocation criteria every candidate matches and no lookup is done. This is why
		// the caller may pass a null CrlDateLookup and a null orgId in that case.
		if (revocationFilter.hasRevocationCriteria())
		{		  
		  // Asking for 101 together with a CRL state is rejected before any lookup. For example,
		  // ocspCertStatus=101 with crlCertStatus=103 raises a 400 for every candidate, so the
		  // search never returns a partial result for that combination.
		  if (revocationFilter.isRevokedInCrlOrOcsp() &&
		  			(revocationFilter.isRevokedInCrl() || revocationFilter.isNotListedInCrl()))
		  	throw new BadRequestException( "Illegal combination of revocation state parameters revokedInCrlOrOcsp=" +
		  																 revocationFilter.isRevokedInCrlOrOcsp() +
		  																 ", revokedInCrl=" + revocationFilter.isRevokedInCrl() +
								                     ", notListedInCrl=" + revocationFilter.isNotListedInCrl() + '.',
		          										400 );
			Date revocationTime;
			try
			{
				// The boolean argument is true exactly when a CRL state (102 or 103) was
				// requested. The revocation time returned may be null, and that null is what the
				// branches below test.
				revocationTime =
				CertOcspQuery.findRevocation( certOcspId,
																	   restKey,
																	   crlLookup,
																	   orgId,
																	   revocationFilter.isRevokedInCrl() || revocationFilter.isNotListedInCrl(),
																	   conn ).getRevocationTime();
				// This branch handles the case where neither the combined flag nor the CRL-revoked
				// flag is set, which leaves only the not-listed state (102) as a legal request.
				if (!revocationFilter.isRevokedInCrlOrOcsp() &&
						!revocationFilter.isRevokedInCrl())
				{
					// hasRevocationCriteria is true only with one of the three flags set, so none
					// set here is an illegal filter.
					if (!revocationFilter.isNotListedInCrl())
					  throw new BadRequestException( "Illegal revocation state parameters revokedInCrlOrOcsp=" +
							                             revocationFilter.isRevokedInCrlOrOcsp() +
							                             ", revokedInCrl=" + revocationFilter.isRevokedInCrl() +
							                             ", notListedInCrl=" + revocationFilter.isNotListedInCrl() + '.',
				          										       500 );
					// Example: with crlCertStatus=102, a candidate whose lookup gives no
					// revocation time matches, and one with any revocation time is dropped.
					return (null == revocationTime);
				}
			}
			catch (ProcessingException e)
			{
		  	// A failed lookup drops only this candidate and logs a warning, so one row with
		  	// unreadable revocation data does not abort the whole search.
		  	Log.warn( "No revocation time is known for the certificate  " +
			  						restKey + " in the result set: " +
			  						e.getMessage() );
		  	return false;
			}			
			// Reached for 101 and for 103. The candidate matches only when the lookup found a
			// revocation time.
			return (null != revocationTime);
		}	
		// Without revocation criteria every candidate passes, and neither the lookup nor the
		// connection is used.
		return true;
	}
	/**
	 * Builds the keys of all certificate+OCSP data sets that fulfil the search criteria.
	 * 
	 * @param requestParams
	 *          the {@link RequestParams} that contain the search criteria
	 * @param conn
	 *           a database connection
	 * 
	 * @return the keys, each the issuer ID and the serial number combined with a hyphen
	 * 
	 * @throws BadRequestException
	 *           if a parameter is provided with incorrect format or value
	 * @throws ProcessingException
	 *            if the search could not be assembled or a candidate could not be looked up unambiguously
	 * @throws SQLException 
	 * 		if a database access error occurs
	 */
	protected String [] findMatchingKeys( RequestParams requestParams, Connection conn )
			throws BadRequestException,
			       ProcessingException,
			       SQLException
	{
		// The revocation parameters are parsed first, so a malformed ocspCertStatus or
		// crlCertStatus fails with 400 before any session or database access.
		final RevocationFilter revocationFilter = parseRevocationFilter( requestParams );
		Long orgId = null;
		CrlDateLookup crlLookup = null;
		// The logged-in user's organisation and the CRL date lookup are needed only for the
		// per-row revocation check, so they are fetched only when revocation criteria were given
		// and otherwise stay null.
		if (revocationFilter.hasRevocationCriteria())
		{
			final UserId loggedInUserId = SessionContext.getLoggedInUserId();
		  // A missing user or organisation raises a NullPointerException with the given message,
		  // not a BadRequestException, so it surfaces differently from a parameter error.
		  Objects.requireNonNull( loggedInUserId,
		  												"Cannot find revocation dates from a CRL for the searched certificate details since " +
		                          "the logged-in UserId is null." );
		  orgId = loggedInUserId.getOrgId();
		  Objects.requireNonNull( orgId,
			                        "Cannot find revocation dates from a CRL for the searched certificate details since " +
			                        "the logged-in UserId does not have an orgId." );
		  // A single lookup is obtained here and reused for every candidate in the loop below.
		  crlLookup = MailSender.getInstance().getCrlDateLookup( conn );
		}
	  // forSearch is true, so no ORDER BY is set, although buildSearchCertOcspResp still reads the
	  // sort order and builds the sort template.
	  final CertOcspResp search = buildSearchCertOcspResp( requestParams, revocationFilter, true );
	  // prepareSearch is called once the template holds every criterion and join, and before the
	  // template is handed to query.
	  search.prepareSearch();
	  final CertOcspQuery certOcspQuery = new CertOcspQuery( MailSender.getInstance(), getServiceContext() );
	  final List<CertOcspResp> filteredSearch = certOcspQuery.query( search, conn );
	  final List<String> matchingKeys = new ArrayList<String>();
  	for (CertOcspResp candidate : filteredSearch)
  	{
  		CertOcspResp certOcspId;
  		// With revocation criteria, each candidate is re-read by its issuer ID and serial number
  		// alone, and that row is passed to the revocation check. Zero or several hits for the key
  		// pair abort the entire search with a ProcessingException that reports the count.
  		if (revocationFilter.hasRevocationCriteria())  	
  		{
  			final CertOcspResp searchedCert = new CertOcspResp();
  			searchedCert.setOcspCertIDIssuerId( candidate.getOcspCertIDIssuerId() );
  			searchedCert.setCertSerialNumber( candidate.getCertSerialNumber() );
  			final List<CertOcspResp> certOcspQueryResult = certOcspQuery.query( searchedCert, conn );
  			final long resSize = certOcspQueryResult.size();
  			if (1 == resSize)
  				certOcspId = certOcspQueryResult.get( 0 );
  			else
  				throw new ProcessingException( "The query for CertOcspResp for (CertSerialNumber,OcspCertIDIssuerId) = (" +
  										   							 candidate.getCertSerialNumber() + "," + candidate.getOcspCertIDIssuerId() + ") has returned " +
  										   							 resSize + " results instead of exactly one." );
  		}
  		else
  			certOcspId = candidate;
  		// The key is built from the candidate's own columns. For example, issuer ID 17 and serial
  		// "0A3F" give "17-0A3F", the form that fromRestKey splits again.
  		final String restKey = candidate.getOcspCertIDIssuerId().toString() + "-" + candidate.getCertSerialNumber();
  		if (matchesRevocationState( certOcspId, restKey, revocationFilter, certOcspQuery, crlLookup, orgId, conn ))
  			matchingKeys.add( restKey );
  	}
  	// Keys keep the order of the filtered query result. An empty array is returned when nothing
  	// matches.
  	return matchingKeys.toArray( new String[0] );
	}		
	/**
	 * Maps the search parameters given to the URI to a {@link CertOcspResp} object that the caller
	 * can use to build the SQL selection.
	 * 
	 * @param requestParams
	 *          the {@link RequestParams} that contain the search criteria
	 * @param revState
	 *          the filter for the certificate revocation states built by
	 *          {@link CertOcspSearchHelper#parseRevocationFilter(RequestParams)}       
	 * @param forSearch
	 *          {@code true} if no sort column is to be applied
	 *          
	 * @return the search criteria
	 *           
	 * @throws BadRequestException
	 * if a parameter is provided with incorrect format or value
	 * @throws ProcessingException
	 *           if the SQL selection could not be assembled
	 */
   protected CertOcspResp buildSearchCertOcspResp( RequestParams requestParams,
   		                                            RevocationFilter revState,
   		                                            boolean forSearch )
   		throws BadRequestException,
			       	 ProcessingException
	{
  	// The serial number is passed through as given, without parsing, and stays null when the
  	// parameter is absent.
  	String certSerialNumber = requestParams.getParameter( "certSerialNumber" );
  	Date certValidNotAfterBegin = null;
  	String certValidNotAfterBeginVal = requestParams.getParameter( "certValidNotAfterBegin" );
		if (null != certValidNotAfterBeginVal)
		{
			try 
		  {
				// parseDate is inherited. A date it cannot parse is reported with code 400 and the
				// name of the parameter, and the same pattern repeats for every date bound below.
				certValidNotAfterBegin = parseDate( certValidNotAfterBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified certValidNotAfterBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	// Each begin/end pair is parsed independently, so a request may give either bound alone. No
  	// check is made that begin comes before end.
  	Date certValidNotAfterEnd = null;
  	String certValidNotAfterEndVal = requestParams.getParameter( "certValidNotAfterEnd" );
		if (null != certValidNotAfterEndVal)
		{
			try
  		{
			  certValidNotAfterEnd = parseDate( certValidNotAfterEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified certValidNotAfterEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date certValidNotBeforeBegin = null;
		String certValidNotBeforeBeginVal = requestParams.getParameter( "certValidNotBeforeBegin" );
		if (null != certValidNotBeforeBeginVal)
		{
			try
  		{
			  certValidNotBeforeBegin = parseDate( certValidNotBeforeBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified certValidNotBeforeBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date certValidNotBeforeEnd = null;
		String certValidNotBeforeEndVal = requestParams.getParameter( "certValidNotBeforeEnd" );
		if (null != certValidNotBeforeEndVal)
		{
			try
  		{
  			certValidNotBeforeEnd = parseDate( certValidNotBeforeEndVal );
			}
  		catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified certValidNotBeforeEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	// The hex public key text is taken as given, without any hex validation.
  	String certPubKey = requestParams.getParameter( "certPubKeyHex" );
  	Long certPubKeyAlgId = null;
  	final String certPubKeyAlgIdVal = requestParams.getParameter( "certPubKeyAlgId" );
  	if (null != certPubKeyAlgIdVal)
  	{
		  try
		  {
				// Each numeric ID parameter must be a whole number within the long range.
				// Otherwise the request fails with 400 and the parameter is named in the message.
				certPubKeyAlgId = Long.valueOf( certPubKeyAlgIdVal );
		  }
		  catch (NumberFormatException e)
		  {
			  throw new BadRequestException( "Could not parse the specified certPubKeyAlgId integer to filter certificates and OCSP responses: " +
			                                 e.getMessage(),
			                                 400,
			                                 e );					  	
	    }
  	}
  	Long certSigAlgId = null;
  	final String certSigAlgIdVal = requestParams.getParameter( "certSigAlgId" );
  	if (null != certSigAlgIdVal)
  	{
  		try
  		{
  			certSigAlgId = Long.valueOf( certSigAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified certSigAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long certHashAlgId = null;
  	final String certHashAlgIdVal = requestParams.getParameter( "certHashAlgId" );
  	if (null != certHashAlgIdVal)
  	{
  		try
  		{
  			certHashAlgId = Long.valueOf( certHashAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified certHashAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Date cryptAlgEvidenceExpireBegin = null;
		String cryptAlgEvidenceExpireBeginVal = requestParams.getParameter( "cryptAlgEvidenceExpireBegin" );
		if (null != cryptAlgEvidenceExpireBeginVal)
		{
			try
  		{
			  cryptAlgEvidenceExpireBegin = parseDate( cryptAlgEvidenceExpireBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified cryptAlgEvidenceExpireBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date cryptAlgEvidenceExpireEnd = null;
		String cryptAlgEvidenceExpireEndVal = requestParams.getParameter( "cryptAlgEvidenceExpireEnd" );
		if (null != cryptAlgEvidenceExpireEndVal)
		{
			try
  		{
			  cryptAlgEvidenceExpireEnd = parseDate( cryptAlgEvidenceExpireEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified cryptAlgEvidenceExpireEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
		// Boolean.parseBoolean yields true only for "true" in any letter case and false for
		// anything else, so "yes" or "1" silently mean false here.
		boolean cryptAlgEvidenceExpireRefersToCert = false;
		String cryptAlgEvidenceExpireRefersToCertVal = 
						requestParams.getParameter( "cryptAlgEvidenceExpireRefersToCert" );
		if (null != cryptAlgEvidenceExpireRefersToCertVal)
		{
			try
			{
				cryptAlgEvidenceExpireRefersToCert = Boolean.parseBoolean( cryptAlgEvidenceExpireRefersToCertVal );		  	  
			}
			catch (NumberFormatException e)
			{
		  	throw new BadRequestException( "Could not parse the specified cryptAlgEvidenceExpireRefersToCert boolean " +
		  																 "to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );					  	
	    }
		}
		// The two refers-to flags are plain booleans that default to false. They matter only when
		// a crypto evidence expiry interval is also given, which is checked further down.
		boolean cryptAlgEvidenceExpireRefersToOcsp = false;
		String cryptAlgEvidenceExpireRefersToOcspVal = 
						requestParams.getParameter( "cryptAlgEvidenceExpireRefersToOcsp" );
		if (null != cryptAlgEvidenceExpireRefersToOcspVal)
		{
			try
			{
				cryptAlgEvidenceExpireRefersToOcsp = Boolean.parseBoolean( cryptAlgEvidenceExpireRefersToOcspVal );		  	  
			}
			catch (NumberFormatException e)
			{
		  	throw new BadRequestException( "Could not parse the specified cryptAlgEvidenceExpireRefersToOcsp boolean " +
		  																 "to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );					  	
	    }
		}
		// The trusted CA ID is set directly as a column value. It is separate from the TrustedCA
		// join that is added only for sorting.
		Long trustedCAId = null;
  	final String trustedCAIdVal = requestParams.getParameter( "trustedCAId" );
  	if (null != trustedCAIdVal)
  	{
		  try
		  {
  			trustedCAId = Long.valueOf( trustedCAIdVal );
		  }
		  catch (NumberFormatException e)
		  {
			  throw new BadRequestException( "Could not parse the specified trustedCAId integer to filter certificates and OCSP responses: " +
                     													e.getMessage(),
			                               400,
			                               e );					  	
		  }
  	}
  	// These usage and type flags are tri-state. Null means the flag was not given and no criterion
  	// is intended, while true or false filters on that value.
  	Boolean isAttribCert = parseBooleanParam( requestParams, "isAttribCert" );
  	Boolean isCrtKUDigSig = parseBooleanParam( requestParams, "isCrtKUDigSig" );
  	Boolean isCrtKUNonRep = parseBooleanParam( requestParams, "isCrtKUNonRep" );
  	Boolean isCrtKUKeyEnc = parseBooleanParam( requestParams, "isCrtKUKeyEnc" );
  	Boolean isCrtKUDataEnc = parseBooleanParam( requestParams, "isCrtKUDataEnc" );
  	Boolean isCrtKUKeyAgr = parseBooleanParam( requestParams, "isCrtKUKeyAgr" );
  	Boolean isCrtKUKeyCertSign = parseBooleanParam( requestParams, "isCrtKUKeyCertSign" );
  	Boolean isCrtKUCrlSign = parseBooleanParam( requestParams, "isCrtKUCrlSign" );
  	Boolean isCrtKUEncipherOnly = parseBooleanParam( requestParams, "isCrtKUEncipherOnly" );
  	Boolean isCrtKUDecipherOnly = parseBooleanParam( requestParams, "isCrtKUDecipherOnly" );
  	Boolean isCrtKUTspSign = parseBooleanParam( requestParams, "isCrtKUTspSign" );
  	Boolean isCrtKUOcspSign = parseBooleanParam( requestParams, "isCrtKUOcspSign" );
  	Boolean isCrtKUTslSign = parseBooleanParam( requestParams, "isCrtKUTslSign" );
  	Boolean isCrtKUTlsClientAuth = parseBooleanParam( requestParams, "isCrtKUTlsClientAuth" );
  	Boolean isCrtKUEmailSig = parseBooleanParam( requestParams, "isCrtKUEmailSig" );
  	Boolean isRootCert = parseBooleanParam( requestParams, "isRootCert" );
  	// The base certificate's serial number and issuer ID are the row's own base columns. They are
  	// separate from the name criteria on the base certificate that are parsed from Value, Oid,
  	// TypeId and RefersToBaseCert.
  	String baseCertSerialNum = requestParams.getParameter( "baseCertSerialNum" );
  	Long baseOcspCrtIDIssId = null;
  	final String baseOcspCrtIDIssIdVal = requestParams.getParameter( "baseOcspCrtIDIssId" );
  	if (null != baseOcspCrtIDIssIdVal)
  	{
		  try
		  {
			  baseOcspCrtIDIssId = Long.valueOf( baseOcspCrtIDIssIdVal );
		  }
		  catch (NumberFormatException e)
		  {
			  throw new BadRequestException( "Could not parse the specified baseOcspCrtIDIssId integer to filter certificates and OCSP responses: " +
			                                 e.getMessage(),
			                                 400,
			                                 e );					  	
		  }
  	}
		Boolean isOcspRespSigned = null;
		String isOcspRespSignedVal = requestParams.getParameter( "isOcspRespSigned" );
		if (null != isOcspRespSignedVal)
    {
	  	try
	  	{
		    // Boolean.valueOf returns TRUE only for "true" in any case and FALSE for any other
		    // text. A present but odd value therefore filters for a null column rather than being
		    // rejected.
		    isOcspRespSigned = Boolean.valueOf( isOcspRespSignedVal );
	  	}
	  	catch (NumberFormatException e)
	  	{
	  		throw new BadRequestException( "Could not parse the specified isOcspRespSigned boolean to filter certificates and OCSP responses: " +
	  																	 e.getMessage(),
	  																	 400,
	  																	 e );					  	
	  	}
	  }
		Boolean hasOcspResp = null;
		String hasOcspRespVal = requestParams.getParameter( "hasOcspResp" );
		if (null != hasOcspRespVal)
    {
	  	try
	  	{
		    // hasOcspResp and isOcspRespSigned stay null when absent. Only a present value adds an
		    // IS NULL or IS NOT NULL criterion further down.
		    hasOcspResp = Boolean.valueOf( hasOcspRespVal );
	  	}
	  	catch (NumberFormatException e)
	  	{
	  		throw new BadRequestException( "Could not parse the specified hasOcspResp boolean to filter certificates and OCSP responses: " +
	  																	 e.getMessage(),
	  																	 400,
	  																	 e );					  	
	  	}
	  }
    // The three OCSP time ranges and the revocation time range follow the same begin/end parsing
    // as the validity dates above.
    Date ocspThisUpdateBegin = null;
		String ocspThisUpdateBeginVal = requestParams.getParameter( "ocspThisUpdateBegin" );
		if (null != ocspThisUpdateBeginVal)
		{
			try
  		{
			  ocspThisUpdateBegin = parseDate( ocspThisUpdateBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspThisUpdateBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date ocspThisUpdateEnd = null;
		String ocspThisUpdateEndVal = requestParams.getParameter( "ocspThisUpdateEnd" );
		if (null != ocspThisUpdateEndVal)
		{
			try
  		{
			  ocspThisUpdateEnd = parseDate( ocspThisUpdateEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspThisUpdateEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
    Date ocspNextUpdateBegin = null;
		String ocspNextUpdateBeginVal = requestParams.getParameter( "ocspNextUpdateBegin" );
		if (null != ocspNextUpdateBeginVal)
		{
			try
  		{
			  ocspNextUpdateBegin = parseDate( ocspNextUpdateBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspNextUpdateBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date ocspNextUpdateEnd = null;
		String ocspNextUpdateEndVal = requestParams.getParameter( "ocspNextUpdateEnd" );
		if (null != ocspNextUpdateEndVal)
		{
			try
  		{
			  ocspNextUpdateEnd = parseDate( ocspNextUpdateEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspNextUpdateEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
    Date ocspProducedAtBegin = null;
		String ocspProducedAtBeginVal = requestParams.getParameter( "ocspProducedAtBegin" );
		if (null != ocspProducedAtBeginVal)
		{
			try
  		{
			  ocspProducedAtBegin = parseDate( ocspProducedAtBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspProducedAtBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date ocspProducedAtEnd = null;
		String ocspProducedAtEndVal = requestParams.getParameter( "ocspProducedAtEnd" );
		if (null != ocspProducedAtEndVal)
		{
			try
  		{
			  ocspProducedAtEnd = parseDate( ocspProducedAtEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspProducedAtEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
    Date ocspRevocationTimeBegin = null;
		String ocspRevocationTimeBeginVal = requestParams.getParameter( "ocspRevocationTimeBegin" );
		if (null != ocspRevocationTimeBeginVal)
		{
			try
  		{
			  ocspRevocationTimeBegin = parseDate( ocspRevocationTimeBeginVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspRevocationTimeBegin date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	Date ocspRevocationTimeEnd = null;
		String ocspRevocationTimeEndVal = requestParams.getParameter( "ocspRevocationTimeEnd" );
		if (null != ocspRevocationTimeEndVal)
		{
			try
  		{
			  ocspRevocationTimeEnd = parseDate( ocspRevocationTimeEndVal );
			}
		  catch (ParseException e)
			{
		  	throw new BadRequestException( "Could not parse the specified ocspRevocationTimeEnd date to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );
			}
		}
  	// The OCSP, certificate timestamp and OCSP timestamp algorithm IDs are each parsed the same
  	// way and set as plain column values.
  	Long ocspSigAlgId = null;
  	final String ocspSigAlgIdVal = requestParams.getParameter( "ocspSigAlgId" );
  	if (null != ocspSigAlgIdVal)
  	{
  		try
  		{
  			ocspSigAlgId = Long.valueOf( ocspSigAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspSigAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspHashAlgId = null;
  	final String ocspHashAlgIdVal = requestParams.getParameter( "ocspHashAlgId" );
  	if (null != ocspHashAlgIdVal)
  	{
  		try
  		{
  			ocspHashAlgId = Long.valueOf( ocspHashAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspHashAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspCrtSigAlgId = null;
  	final String ocspCrtSigAlgIdVal = requestParams.getParameter( "ocspCrtSigAlgId" );
  	if (null != ocspCrtSigAlgIdVal)
  	{
  		try
  		{
  			ocspCrtSigAlgId = Long.valueOf( ocspCrtSigAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspCrtSigAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspCrtHashAlgId = null;
  	final String ocspCrtHashAlgIdVal = requestParams.getParameter( "ocspCrtHashAlgId" );
  	if (null != ocspCrtHashAlgIdVal)
  	{
  		try
  		{
  			ocspCrtHashAlgId = Long.valueOf( ocspCrtHashAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspCrtHashAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long certTspSigAlgId = null;
  	final String certTspSigAlgIdVal = requestParams.getParameter( "certTspSigAlgId" );
  	if (null != certTspSigAlgIdVal)
  	{
  		try
  		{
  			certTspSigAlgId = Long.valueOf( certTspSigAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified certTspSigAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long certTspHashAlgId = null;
  	final String certTspHashAlgIdVal = requestParams.getParameter( "certTspHashAlgId" );
  	if (null != certTspHashAlgIdVal)
  	{
  		try
  		{
  			certTspHashAlgId = Long.valueOf( certTspHashAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified certTspHashAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long certTspMsgImpAlgId = null;
  	final String certTspMsgImpAlgIdVal = requestParams.getParameter( "certTspMsgImpAlgId" );
  	if (null != certTspMsgImpAlgIdVal)
  	{
  		try
  		{
  			certTspMsgImpAlgId = Long.valueOf( certTspMsgImpAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified certTspMsgImpAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspTspSigAlgId = null;
  	final String ocspTspSigAlgIdVal = requestParams.getParameter( "ocspTspSigAlgId" );
  	if (null != ocspTspSigAlgIdVal)
  	{
  		try
  		{
  			ocspTspSigAlgId = Long.valueOf( ocspTspSigAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspTspSigAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspTspHashAlgId = null;
  	final String ocspTspHashAlgIdVal = requestParams.getParameter( "ocspTspHashAlgId" );
  	if (null != ocspTspHashAlgIdVal)
  	{
  		try
  		{
  			ocspTspHashAlgId = Long.valueOf( ocspTspHashAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspTspHashAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	Long ocspTspMsgImpAlgId = null;
  	final String ocspTspMsgImpAlgIdVal = requestParams.getParameter( "ocspTspMsgImpAlgId" );
  	if (null != ocspTspMsgImpAlgIdVal)
  	{
  		try
  		{
  			ocspTspMsgImpAlgId = Long.valueOf( ocspTspMsgImpAlgIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspTspMsgImpAlgId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
  	// The revocation reason ID filters a column of the row. It is independent of the per-row
  	// revocation state check in matchesRevocationState.
  	Long ocspRevocationReasonId = null;
  	final String ocspRevocationReasonIdVal = requestParams.getParameter( "ocspRevocationReasonId" );
  	if (null != ocspRevocationReasonIdVal)
  	{
  		try
  		{
  			ocspRevocationReasonId = Long.valueOf( ocspRevocationReasonIdVal );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified ocspRevocationReasonId integer to filter certificates and OCSP responses: " +
  					e.getMessage(),
  					400,
  					e );					  	
  		}
  	}
		Boolean isExportable = null;
		final String isExportableVal = requestParams.getParameter( "isExportable" );
		if (null != isExportableVal)
		{
			try
			{
		    isExportable = Boolean.valueOf( isExportableVal );
			}
	  	catch (NumberFormatException e)
		  {
		  	throw new BadRequestException( "Could not parse the specified isExportable boolean to filter certificates and OCSP responses: " +
		                                 e.getMessage(),
		                                 400,
		                                 e );					  	
		  }
		}
  	// A sort column is used only when forSearch is false. The inherited getSortColumn receives
  	// certSerialNumber as its argument.
  	String orderByColumn = null;
  	if (!forSearch)
  		orderByColumn = getSortColumn( "certSerialNumber" );
  	// The sort order is read even when no sort column is applied, and it only affects the ORDER BY
  	// built later.
  	final boolean sortAscending = isAscending( getSortOrder() );    	  	  	  	
  	// name attribute criteria of the certificate itself and of its base certificate
  	final List<UsrCrtNameAttr> usrCertNameAttrCert = parseNameAttributes( requestParams, false );
  	final List<UsrCrtNameAttr> usrCertNameAttrBaseCert = parseNameAttributes( requestParams, true );
  	final CertOcspResp certOcspCriteria = new CertOcspResp();
  	try
  	{
  	  certOcspCriteria.setCertSerialNumber( certSerialNumber );  	
  	  // operator 10: between begin and end, 9: up to end, 7: from begin on
  	  if (null != certValidNotAfterEnd)
  	  {
  	    // Example: begin 2020-01-01 with end 2021-01-01 adds one criterion with operator 10 and
  	    // both dates. With end only, operator 9 is used with the end date, and with begin only,
  	    // operator 7 is used at the else branch.
  	    if (null != certValidNotAfterBegin)
  	      certOcspCriteria.addCriterion( "certValidNotAfter",
  			                       10,
  			                       certValidNotAfterBegin,
  			                       certValidNotAfterEnd ); 	      
  	    else
  	      certOcspCriteria.addCriterion( "certValidNotAfter",
  			                       9,
  			                       certValidNotAfterEnd ); 	    	
  	  }
  	  else if (null != certValidNotAfterBegin)
  	  {
  	    certOcspCriteria.addCriterion( "certValidNotAfter",
		                       7,
		                       certValidNotAfterBegin );   	    
  	  }
  	  // The validity start range follows the same choice of operators 10, 9 and 7 as the validity
  	  // end range above.
  	  if (null != certValidNotBeforeEnd)
  	  {
  	    if (null != certValidNotBeforeBegin)
  	      certOcspCriteria.addCriterion( "certValidNotBefore",
  			                       10,
  			                       certValidNotBeforeBegin,
  			                       certValidNotBeforeEnd ); 	      
  	    else
  	      certOcspCriteria.addCriterion( "certValidNotBefore",
  			                       9,
  			                       certValidNotBeforeEnd ); 	    	
  	  }
  	  else if (null != certValidNotBeforeBegin)
  	  {
  	    certOcspCriteria.addCriterion( "certValidNotBefore",
		                       7,
		                       certValidNotBeforeBegin );   	    
  	  }
  	  certOcspCriteria.setCertPubKeyHex( certPubKey );
  	  certOcspCriteria.setCertPubKeyAlgId( certPubKeyAlgId );
  	  certOcspCriteria.setCertSigAlgId( certSigAlgId );
  	  certOcspCriteria.setCertHashAlgId( certHashAlgId );
  	  certOcspCriteria.setTrustedCAId( trustedCAId );
  	  certOcspCriteria.setIsAttribCert( isAttribCert );
  	  certOcspCriteria.setIsCrtKUDigSig( isCrtKUDigSig );
  	  certOcspCriteria.setIsCrtKUNonRep( isCrtKUNonRep );
  	  certOcspCriteria.setIsCrtKUKeyEnc( isCrtKUKeyEnc );
  	  certOcspCriteria.setIsCrtKUDataEnc( isCrtKUDataEnc );
  	  certOcspCriteria.setIsCrtKUKeyAgr( isCrtKUKeyAgr );
  	  certOcspCriteria.setIsCrtKUKeyCertSign( isCrtKUKeyCertSign );
  	  certOcspCriteria.setIsCrtKUCrlSign( isCrtKUCrlSign );
  	  certOcspCriteria.setIsCrtKUEncipherOnly( isCrtKUEncipherOnly );
  	  certOcspCriteria.setIsCrtKUDecipherOnly( isCrtKUDecipherOnly );
  	  certOcspCriteria.setIsCrtKUTspSign( isCrtKUTspSign );
  	  certOcspCriteria.setIsCrtKUOcspSign( isCrtKUOcspSign );
  	  certOcspCriteria.setIsCrtKUTslSign( isCrtKUTslSign );
  	  certOcspCriteria.setIsCrtKUTlsClientAuth( isCrtKUTlsClientAuth );
  	  certOcspCriteria.setIsCrtKUEmailSig( isCrtKUEmailSig );
  	  certOcspCriteria.setIsRootCert( isRootCert );
  	  
  	  certOcspCriteria.setBaseCertSerialNum( baseCertSerialNum );
  	  certOcspCriteria.setBaseOcspCrtIDIssId( baseOcspCrtIDIssId );
  	  
  	  // For example, ocspCertStatus=0 becomes a column criterion, while 101 adds nothing here and
  	  // is handled only per row after the query.
  	  final Long certOcspStatus = revState.getOcspCertStatus();
  	  if ((null != certOcspStatus) &&
  				(101 != certOcspStatus.intValue()))
    	  certOcspCriteria.setOcspCertStatus( certOcspStatus );

  	  // The same three-way choice of operators is repeated for thisUpdate, nextUpdate, producedAt
  	  // and the OCSP revocation time.
  	  if (null != ocspThisUpdateEnd)
    	{
    	  if (null != ocspThisUpdateBegin)
    	    certOcspCriteria.addCriterion( "ocspThisUpdate",
    			                    10,
    			                    ocspThisUpdateBegin,
    			                    ocspThisUpdateEnd ); 	      
    	  else
    	    certOcspCriteria.addCriterion( "ocspThisUpdate",
    			                    9,
    			                    ocspThisUpdateEnd ); 	    	
    	}
    	else if (null != ocspThisUpdateBegin)
    	{
    	  certOcspCriteria.addCriterion( "ocspThisUpdate",
		                        7,
		                        ocspThisUpdateBegin );   	    
    	}
  	  if (null != ocspNextUpdateEnd)
    	{
    	  if (null != ocspNextUpdateBegin)
    	    certOcspCriteria.addCriterion( "ocspNextUpdate",
    			                    10,
    			                    ocspNextUpdateBegin,
    			                    ocspNextUpdateEnd ); 	      
    	  else
    	    certOcspCriteria.addCriterion( "ocspNextUpdate",
    			                    9,
    			                    ocspNextUpdateEnd ); 	    	
    	}
    	else if (null != ocspNextUpdateBegin)
    	{
    	  certOcspCriteria.addCriterion( "ocspNextUpdate",
		                        7,
		                        ocspNextUpdateBegin );   	    
    	}
  	  if (null != ocspProducedAtEnd)
    	{
    	  if (null != ocspProducedAtBegin)
    	    certOcspCriteria.addCriterion( "ocspProducedAt",
    			                    10,
    			                    ocspProducedAtBegin,
    			                    ocspProducedAtEnd ); 	      
    	  else
    	    certOcspCriteria.addCriterion( "ocspProducedAt",
    			                    9,
    			                    ocspProducedAtEnd ); 	    	
    	}
    	else if (null != ocspProducedAtBegin)
    	{
    	  certOcspCriteria.addCriterion( "ocspProducedAt",
		                        7,
		                        ocspProducedAtBegin );   	    
    	}
  	  if (null != ocspRevocationTimeEnd)
    	{
    	  if (null != ocspRevocationTimeBegin)
    	    certOcspCriteria.addCriterion( "ocspRevocationTime",
    			                    10,
    			                    ocspRevocationTimeBegin,
    			                    ocspRevocationTimeEnd ); 	      
    	  else
    	    certOcspCriteria.addCriterion( "ocspRevocationTime",
    			                    9,
    			                    ocspRevocationTimeEnd ); 	    	
    	}
    	else if (null != ocspRevocationTimeBegin)
    	{
    	  certOcspCriteria.addCriterion( "ocspRevocationTime",
		                        7,
		                        ocspRevocationTimeBegin );   	    
    	}
  	  certOcspCriteria.setOcspSigAlgId( ocspSigAlgId );
  	  certOcspCriteria.setOcspHashAlgId( ocspHashAlgId );
  	  certOcspCriteria.setOcspCrtSigAlgId( ocspCrtSigAlgId );
  	  certOcspCriteria.setOcspCrtHashAlgId( ocspCrtHashAlgId );
  	  certOcspCriteria.setCertTspSigAlgId( certTspSigAlgId );
  	  certOcspCriteria.setCertTspHashAlgId( certTspHashAlgId );
  	  certOcspCriteria.setCertTspMsgImpAlgId( certTspMsgImpAlgId );
    	certOcspCriteria.setOcspTspSigAlgId( ocspTspSigAlgId );
    	certOcspCriteria.setOcspTspHashAlgId( ocspTspHashAlgId );
    	certOcspCriteria.setOcspTspMsgImpAlgId( ocspTspMsgImpAlgId );
  	  certOcspCriteria.setOcspRevocationReasonId( ocspRevocationReasonId );
  	  certOcspCriteria.setIsExportable( isExportable );

  		// filter on the column being set (not null) or unset (null)
    	if (null != hasOcspResp)
    	{
    		// Whether an OCSP response exists is judged by the null-ness of its producedAt column,
    		// not of the response data itself.
    		final String [] ocspRespCol = new String [] { "OcspProducedAt" };
    		if (hasOcspResp)
      		certOcspCriteria.addIsNotNull( ocspRespCol );
    		else 
      		certOcspCriteria.addIsNull( ocspRespCol );
    	}
    	if (null != isOcspRespSigned)
    	{
    		// Whether the response is signed is judged by the null-ness of the stored response
    		// blob column, so false selects rows without that blob.
    		final String [] ocspRespBlobCol = new String [] { "ocspResp" };
    		if (isOcspRespSigned)
      		certOcspCriteria.addIsNotNull( ocspRespBlobCol );
    		else 
      		certOcspCriteria.addIsNull( ocspRespBlobCol );
    	}

    	// append the name attributes as additional joined criteria
    	for (UsrCrtNameAttr nameCriterion : usrCertNameAttrCert)
    	{
    		// Each name criterion gets an empty order template and is joined on the certificate's
    		// own serial number and issuer ID against the same two columns of the name attribute
    		// table.
    		nameCriterion.setOrderTemplate( new UsrCrtNameAttr() );
    		certOcspCriteria.addJoin( nameCriterion,
    		                          new String [] { "certSerialNumber", "ocspCertIDIssuerId" },
    		                          new String [] { "certSerialNumber", "ocspCertIDIssuerId" } );
    	}
    	for (UsrCrtNameAttr nameCriterion : usrCertNameAttrBaseCert)
    	{
    		nameCriterion.setOrderTemplate( new UsrCrtNameAttr() );
    		// For base certificate names, the row's base serial number and base issuer ID columns
    		// are joined against the name table's certificate key columns. Names are therefore
    		// matched on the base certificate and not on the row itself.
    		certOcspCriteria.addJoin( nameCriterion,
    		                          new String [] { "baseCertSerialNum", "baseOcspCrtIDIssId" },
    		                          new String [] { "certSerialNumber", "ocspCertIDIssuerId" } );
    	}
    	// append the criteria on the expiry of the crypto algorithm evidence
  		if ((null != cryptAlgEvidenceExpireEnd) ||
  				(null != cryptAlgEvidenceExpireBegin))
  		{
  			// An expiry interval without any target is rejected with 400. For example,
  			// cryptAlgEvidenceExpireBegin alone, with both refers-to flags false, fails here.
  			if (cryptAlgEvidenceExpireRefersToCert ||
  					cryptAlgEvidenceExpireRefersToOcsp)
  			{
  				EvidenceExpiryFilter.apply( certOcspCriteria, 
				 	          			 cryptAlgEvidenceExpireBegin,
				 	          			 cryptAlgEvidenceExpireEnd,
				 	          			 cryptAlgEvidenceExpireRefersToCert,
				 	          			 cryptAlgEvidenceExpireRefersToOcsp );
  			}
  			else
          throw new BadRequestException( "If an evidence value expiration date interval was specified then it also has to be specified " +
								  										 "whether it refers to the certificate (and its timestamp) or " +
								  										 "to the OCSP response (and its timestamp) " +
								  										 "or both of them.",
							                               400 );  				
  		}
  		// specify the sort column and the sort order ASC/DESC
    	if (null != orderByColumn)
      {  		
    	  String orderByExpr = orderByColumn;
    	  // Sorting by trusted CA uses the expression b.name in place of the column, together with
    	  // the TrustedCA join added below for that same sort column.
    	  if ("trustedCAId".equalsIgnoreCase( orderByColumn ))
    		  orderByExpr = "b.name";
    	  certOcspCriteria.setOrderBy( orderByExpr +
    			                  ' ' +
    			 		             (sortAscending ? "ASC" : "DESC" ));
      }
    	// template marking the columns to sort by
    	final CertOcspResp certOcspSort = new CertOcspResp();
  		// The sort template always marks the serial number and issuer ID, so those two columns are
  		// present whatever sort column is chosen.
  		certOcspSort.setCertSerialNumber( "" );
  		certOcspSort.setOcspCertIDIssuerId( Long.valueOf( 1 ) );
    	if (null != orderByColumn)
    	{
    		// Names are compared ignoring case. An unknown sort column sets no further marker,
    		// while the ORDER BY text above still uses the requested name as given.
    		if ("certValidNotAfter".equalsIgnoreCase( orderByColumn ))
    			certOcspSort.setCertValidNotAfter( new Date() );
    		else if ("certValidNotBefore".equalsIgnoreCase( orderByColumn ))
    			certOcspSort.setCertValidNotBefore( new Date() );
    			else if ("trustedCAId".equalsIgnoreCase( orderByColumn ))
    			{
    				// The TrustedCA join carries an order template that marks only the name, and
    				// the join matches on trustedCaId in both tables.
    				final TrustedCA trustedCASort = new TrustedCA();
    				final TrustedCA trustedCANameSort = new TrustedCA();
    				trustedCANameSort.setName( "" );
    				trustedCASort.setOrderTemplate( trustedCANameSort );
    				certOcspCriteria.addJoin( trustedCASort,
																 new String [] { "trustedCaId" },
																 new String [] { "trustedCaId" } );
    			}
    			else if ("ocspCertStatus".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspCertStatus( Long.valueOf( 1 ) );
    			else if ("ocspThisUpdate".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspThisUpdate( new Date() );
    			else if ("ocspNextUpdate".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspNextUpdate( new Date() );
    			else if ("ocspProducedAt".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspProducedAt( new Date() );
    			else if ("ocspRevocationTime".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspRevocationTime( new Date() );
    			else if ("ocspRevocationReason".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setOcspRevocationReasonId( Long.valueOf( 1 ) );
    			else if ("isAttribCert".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setIsAttribCert( Boolean.valueOf( false ) );
    			else if ("baseCertSerialNum".equalsIgnoreCase( orderByColumn ))
    				certOcspSort.setBaseCertSerialNum( "" );
    	}
  		// The template is attached even when no sort column was requested. In that case it marks
  		// only the two key columns.
  		certOcspCriteria.setOrderTemplate( certOcspSort );
  	}
  	catch (BadRequestException e)
  	{
  		// Parameter errors raised inside the try, such as the missing evidence target, are
  		// rethrown unchanged. Without this they would be caught by the general handler below and
  		// turned into a ProcessingException.
  		throw e;
  	}
  	catch (Exception e)
  	{
		  // Any other failure while setting criteria, joins or ordering is wrapped, with its
		  // message and cause, as a failure to assemble the SQL selection.
		  throw new ProcessingException( "Could not assemble the SQL selection to build the filtered list of certificates and OCSP responses: " +
                                     	 e.getMessage(),
                                     	 e );
  	}  	
  	return certOcspCriteria;
	}	
	/**
	 * Parses one boolean request parameter.
	 * 
	 * @param requestParams
	 *          the object containing the REST server request parameter value
	 * @param name
	 *          the name of the parameter whose boolean value is to be parsed
	 * @return the parsed boolean value, or {@code null} if the parameter value is {@code null} 
	 * 
	 * @throws BadRequestException
	 * if there is an illegal boolean value 
	 */
	private static Boolean parseBooleanParam( RequestParams requestParams, String name ) 
		throws BadRequestException
	{
  	// The raw value is looked up by the given name, so the same helper serves every tri-state flag
  	// parameter.
  	String valueVal = requestParams.getParameter( name );
  	if (null != valueVal)
  	{
  	  try
	  	{
  	    // Boolean.valueOf never throws here. It gives TRUE for "true" in any case and FALSE for
  	    // anything else, for example "1" becomes FALSE.
  	    return Boolean.valueOf( valueVal );
		  }
		  catch (NumberFormatException e)
		  {
			  throw new BadRequestException( "Could not parse the specified " + name + " boolean to filter " +
			  															 "certificates and OCSP responses: " + e.getMessage(),
			                                 400,
			                                 e );					  	
		  }  		
  	}
  	// An absent parameter returns null, which the caller passes on as "no criterion" for that
  	// flag.
  	return null;
	}
	/**
	 * Parses the comma separated name attribute criteria (Value, Oid, TypeId, RefersToBaseCert) and builds the
	 * criteria for the names of either the searched certificate or its base certificate.
	 */
	private static List<UsrCrtNameAttr> parseNameAttributes( RequestParams requestParams, boolean forLookupBase ) 
			throws BadRequestException
	{
    // Names are collected in request order. An empty list is returned when none of the four
    // parameters is present.
    final List<UsrCrtNameAttr> usrCertNameAttr = new LinkedList<UsrCrtNameAttr>();
    String usrCertNameAttrValue = requestParams.getParameter( "Value" );
  	String [] certAttrVals = null;
    if (null != usrCertNameAttrValue)
  	{
    	// One optional leading "[" and one trailing "]" are removed before splitting on commas.
    	// For example, "[smith,jones]" becomes the two values "smith" and "jones", and the same
    	// cleanup is repeated for Oid, TypeId and RefersToBaseCert.
    	if (usrCertNameAttrValue.startsWith( "[" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 1 );
    	if (usrCertNameAttrValue.endsWith( "]" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 0, usrCertNameAttrValue.length() - 1 );
  		certAttrVals = StringUtil.split( usrCertNameAttrValue, ',', false );
  	}
  	usrCertNameAttrValue = requestParams.getParameter( "Oid" );
  	String [] certAttrOids = null;
    if (null != usrCertNameAttrValue)
  	{
    	if (usrCertNameAttrValue.startsWith( "[" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 1 );
    	if (usrCertNameAttrValue.endsWith( "]" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 0, usrCertNameAttrValue.length() - 1 );
  		certAttrOids = StringUtil.split( usrCertNameAttrValue, ',', false );
  	}
  	usrCertNameAttrValue = requestParams.getParameter( "TypeId" );
  	String [] certAttrTypeIds = null;
    if (null != usrCertNameAttrValue)
  	{
    	if (usrCertNameAttrValue.startsWith( "[" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 1 );
    	if (usrCertNameAttrValue.endsWith( "]" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 0, usrCertNameAttrValue.length() - 1 );
  		certAttrTypeIds = StringUtil.split( usrCertNameAttrValue, ',', false );
  	}
  	usrCertNameAttrValue = requestParams.getParameter( "RefersToBaseCert" );
  	String [] certAttrRefersToBase = null;
    if (null != usrCertNameAttrValue)
  	{
    	if (usrCertNameAttrValue.startsWith( "[" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 1 );
    	if (usrCertNameAttrValue.endsWith( "]" ))
    		usrCertNameAttrValue = usrCertNameAttrValue.substring( 0, usrCertNameAttrValue.length() - 1 );
  		certAttrRefersToBase = StringUtil.split( usrCertNameAttrValue, ',', false );
  	}

		// When all four parameters are absent, the request has no name criteria and an empty list
		// is returned.
		if ((null == certAttrVals) &&
	  	    (null == certAttrOids) &&
	  		  (null == certAttrTypeIds) &&
	  		  (null == certAttrRefersToBase))
  			// A null or missing constraint specification is valid.
	    return usrCertNameAttr;
  	// Giving only some of the four parameters is rejected with 400, because each name needs a
  	// value, an OID, a type ID and a base flag at the same position.
  	if ((null == certAttrVals) ||
  			(null == certAttrOids) ||
  			(null == certAttrTypeIds) ||
  			(null == certAttrRefersToBase))
  		throw new BadRequestException( "Could not parse the specified values to filter certificates and OCSP responses. " +
			                               "One parameter array is null. ",
			                               400 );
  	// The four arrays must have equal lengths. For example, Value=[a,b] with Oid=[x] fails here
  	// with 400 before any entry is used.
  	if ((certAttrVals.length != certAttrOids.length) ||
  			(certAttrVals.length != certAttrTypeIds.length) ||
  			(certAttrVals.length != certAttrRefersToBase.length))
  		throw new BadRequestException( "Could not parse the specified values to filter certificates and OCSP responses. " +
     	                               "One parameter has not enough values.",
     	                               400 );
  	// for each name attribute we add the criteria TypeId, Oid and Value
  	for (int iName = 0; iName < certAttrVals.length; ++iName)
  	{
  		// Entries whose base flag differs from forLookupBase are skipped. With
  		// RefersToBaseCert=[false,true], the first name goes to the certificate list and the
  		// second to the base certificate list, and any text other than "true" counts as false.
  		if (forLookupBase != 
  			  Boolean.parseBoolean( certAttrRefersToBase[iName] ))
  			continue;  			
  		Long certAttrTypeId_Name;
  		try
  		{
  			// The type ID must be a whole number. The error message quotes the raw text of the
  			// failing entry.
  			certAttrTypeId_Name = Long.valueOf( certAttrTypeIds[iName] );
  		}
  		catch (NumberFormatException e)
  		{
  			throw new BadRequestException( "Could not parse the specified " + certAttrTypeIds[iName] + " (integer) to filter certificates " +
  					"and OCSP responses: " + e.getMessage(),
  					400,
  					e );					  	
  		}
  		String certAttrOid_Name = certAttrOids[iName];
  		// an empty OID means no constraint on the OID
  		if ((null != certAttrOid_Name) &&
  			  (certAttrOid_Name.isEmpty()))
  			certAttrOid_Name = null;
  		String certAttrValue_Name = certAttrVals[iName];
  		// An empty value is rejected with 400, so every name criterion carries a non-empty value.
  		if ((null == certAttrValue_Name) ||
  			  (certAttrValue_Name.isEmpty()))
  	  	throw new BadRequestException( "Missing the parameter " + certAttrVals[iName] + " (string) to filter certificates " +
  	                                   "and OCSP responses.",
  	                                   400 );
  		final UsrCrtNameAttr usrCertNameAttrCriterion = new UsrCrtNameAttr();
  		usrCertNameAttrCriterion.setTypeId( certAttrTypeId_Name );
  		usrCertNameAttrCriterion.setOid( certAttrOid_Name );
  		try
  		{
		    // The value is upper-cased and wrapped in % on both sides, so "smith" becomes
		    // "%SMITH%". It is passed with operator 5 and then given column option 24 on the value
		    // column.
		    usrCertNameAttrCriterion.addCriterion( "value",
						                            5,
						                            "%" + certAttrValue_Name.toUpperCase() + "%" );
		    usrCertNameAttrCriterion.addColumnOption( "value",
						                            24 ); 
  		}
  		catch (Exception e)
  		{
			  // Any exception from adding the criterion or the column option is reported as an
			  // invalid value with code 400, and the original cause is kept.
			  throw new BadRequestException( "The parameter value " + certAttrValue_Name + " (string) " +
					                             "to filter certificates and OCSP responses is not valid: " +
	 						                         e.getMessage(),
	 						                         400,
	 						                         e );
  		}
  		usrCertNameAttr.add( usrCertNameAttrCriterion );
      // A debug line records each accepted criterion, including whether it applies to the base
      // certificate.
      Log.debug( "Search criterion: Name type = " + certAttrTypeId_Name +
		    		 ", OID = " + certAttrOid_Name +
		    		 ", value = " + certAttrValue_Name +
	           " in the " + (forLookupBase ? " base certificate of " : "") + "searched certificate." );
  	}
  	// The list holds only the entries for the side selected by forLookupBase, each already
  	// carrying its type ID, OID and value criterion.
  	return usrCertNameAttr;		
	}
}
