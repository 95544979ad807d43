/*
 * Routes SecSign ID portal requests, named by a 'request' parameter and mapped to numeric codes,
 * to handlers that read parameters, call the SecSign ID service and return either a map for an
 * AJAX reply or a whole portal response. handleRequest serves the map-returning codes and
 * buildResponse those that need a full response; unknown codes go to the superclass. Both open a
 * 'portaldb' connection when that database is active, commit after the handler returns, roll back
 * on exceptions and release it in finally. Items are encoded as 'key:value;' strings with
 * type-prefixed ids like '201_5', which the static parsers strip again.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SecSignIdGroup;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.secsignerext.*;
import welroren.user.bo.UserCertificate;

/**
 * The SecSign ID Portal Request handler provides AJAX-calls processing for the SecSign ID Portal Web page.
 */
public class SecSignIdPortalHandler extends PortalRequestHandler implements PortalRequestProcessor
{
	// maps the request names to their request codes
	static
	{
		// Each key is a value of the 'request' parameter, and its code picks a case in
		// handleRequest or buildResponse; a code handled by neither falls through to the
		// superclass. getSessionCookieName compares the raw names 'viewsharedcontent',
		// 'reqUploadExtern' and 'reqGetDataListForExtern', so renaming any of those three also
		// changes which session cookie the request uses. Several codes, such as 6001 and 60001,
		// lead to the same handler method, so a new name can reuse an existing handler without a
		// new case body.
		REQUEST_CODES.put("reqCheckSecSignId", 5000);
		REQUEST_CODES.put("reqCheckQuota", 5001);
		REQUEST_CODES.put("reqGetFolderList", 6000);
		REQUEST_CODES.put("reqGetFolderAndParentsList", 6002);
		REQUEST_CODES.put("reqGetFolderDataAsList", 6001);
		REQUEST_CODES.put("reqGetDeletedItemsAsList", 6003);
		REQUEST_CODES.put("reqGetGroupList", 6070);
		REQUEST_CODES.put("reqGetAppFolderList", 6004);
		REQUEST_CODES.put("reqGetHistoryList", 6005);
		REQUEST_CODES.put("reqGetFolderHistoryList", 6006);
		REQUEST_CODES.put("reqGetDocumentHistoryList", 6007);
		REQUEST_CODES.put("reqGetContactList", 6050);
		REQUEST_CODES.put("reqAddContact", 6051);
		REQUEST_CODES.put("reqDelContact", 6052);
		REQUEST_CODES.put("reqSearchProfile", 6053);
		REQUEST_CODES.put("reqUpdateProfile", 6054);
		REQUEST_CODES.put("reqUpdateOptions", 6055);
		REQUEST_CODES.put("reqUploadCertificate", 6056);
		REQUEST_CODES.put("reqDeleteCertificate", 6057);
		REQUEST_CODES.put("reqCreateCertificate", 6058);
		REQUEST_CODES.put("reqSearch", 6400);
		REQUEST_CODES.put("reqCreateGroup", 6071);
		REQUEST_CODES.put("reqDeleteGroup", 6072);
		REQUEST_CODES.put("reqUpdateGroup", 6073);
		REQUEST_CODES.put("reqAddGroupMembers", 6074);
		REQUEST_CODES.put("reqDeleteGroupMembers", 6075);
		REQUEST_CODES.put("reqGetDraftList", 6020);
		REQUEST_CODES.put("reqGetDraft", 6021);
		REQUEST_CODES.put("reqSaveDraft", 6022);
		REQUEST_CODES.put("reqDeleteDraft", 6023);
		REQUEST_CODES.put("reqUploadDocument", 6102);
		REQUEST_CODES.put("reqUploadQualSig", 6103);
		REQUEST_CODES.put("reqDownloadDocument", 6105);
		REQUEST_CODES.put("reqDeleteDocument", 6106);
		REQUEST_CODES.put("reqRestoreDocument", 6107);
		REQUEST_CODES.put("reqMoveDocument", 6108);
		REQUEST_CODES.put("reqCopyDocument", 6109);
		REQUEST_CODES.put("reqSignDocument", 6110);
		REQUEST_CODES.put("reqRenameDocument", 6111);
		REQUEST_CODES.put("reqGetDocumentVersion", 6112);
		REQUEST_CODES.put("reqGetItemData", 6113);
		REQUEST_CODES.put("reqLabelItem", 6160);
		REQUEST_CODES.put("reqCreateFolder", 6200);
		REQUEST_CODES.put("reqDeleteFolder", 6201);
		REQUEST_CODES.put("reqRestoreFolder", 6202);
		REQUEST_CODES.put("reqMoveFolder", 6203);
		REQUEST_CODES.put("reqCopyFolder", 6204);
		REQUEST_CODES.put("reqRenameFolder", 6205);
		REQUEST_CODES.put("reqGetNoteList", 6500);
		REQUEST_CODES.put("reqCreateNote", 6501);
		REQUEST_CODES.put("reqUpdateNote", 6502);
		REQUEST_CODES.put("reqDeleteNote", 6503);
		REQUEST_CODES.put("reqSendMessage", 6300);
		REQUEST_CODES.put("reqGetMessage", 6301);
		REQUEST_CODES.put("reqDeleteMessage", 6302);
		REQUEST_CODES.put("reqRestoreMessage", 6303);
		REQUEST_CODES.put("reqMoveMessage", 6304);
		REQUEST_CODES.put("reqCopyMessage", 6305);
		REQUEST_CODES.put("reqCheckInbox", 6306);
		REQUEST_CODES.put("reqUpdateMsgStatus", 6307);
		REQUEST_CODES.put("reqGetNumberOfUnreadMsg", 6308);
		REQUEST_CODES.put("reqCreateSharedAccessLink", 7000);
		REQUEST_CODES.put("reqSendSharedAccessLink", 7001);
		REQUEST_CODES.put("reqDeleteSharedAccessLink", 7002);
		REQUEST_CODES.put("viewsharedcontent", 7003);
		REQUEST_CODES.put("reqCreateAndUpdateFolderAccess", 7100);
		REQUEST_CODES.put("reqCreateGlobalFolderAccess", 7101);
		REQUEST_CODES.put("reqGetSharedFolderList", 7102);
		REQUEST_CODES.put("reqSetSharedFolderStatus", 7103);
		REQUEST_CODES.put("reqDeleteSharedFolder", 7104);
		REQUEST_CODES.put("reqNumberOfInvitations", 7105);
		REQUEST_CODES.put("reqUpdateSortType", 8000);
		REQUEST_CODES.put("reqUpdateUserSession", 8001);
		REQUEST_CODES.put("reqGetUserSessionData", 8002);
		REQUEST_CODES.put("reqGetUserUsageInfoData", 8003);
		REQUEST_CODES.put("reqAccountTypes", 20004);
		REQUEST_CODES.put("reqSendConfirmEMail", 20002);
		REQUEST_CODES.put("reqSendSurveyResult", 20003);
		REQUEST_CODES.put("reqLogin", 3000);
		REQUEST_CODES.put("reqUploadExtern", 60000);
		REQUEST_CODES.put("reqGetDataListForExtern", 60001);
	}

	/**
	 * Creates a new SecSign ID Portal Request handler.
	 * 
	 * @param context
	 *            The current request context.
	 */
	public SecSignIdPortalHandler(RequestContext context)
	{
		super(context);
	}





	/**
	 * Builds a session for a shared-link visitor under the donor's SecSign ID, then stores the
	 * shared access, the password and the secret on it; getFolderData and documentToString later
	 * read the secret and password back from this session instead of from the request. The cast
	 * requires createSession to return an ExtLinkSession for these arguments, otherwise a
	 * ClassCastException ends the request. The measured duration is only written to the debug log.
	 */
	private final ExtLinkSession createSharedSession(String donorSecSignID, SharedAccess sharedAccess, String secret,
			String password) throws BadRequestException
	{
		long startTime = System.currentTimeMillis();
		ExtLinkSession extLinkSession = (ExtLinkSession)createSession(null, donorSecSignID, 5, true);
		extLinkSession.setSharedAccess(sharedAccess);
		extLinkSession.setPassword(password);
		extLinkSession.setSecret(secret);
		long duration = System.currentTimeMillis() - startTime;
		Log.debug("Session created in " + duration + " milliseconds.");
		return extLinkSession;
	}





	/**
	 * Looks up the portal service from the MailSender singleton on every call and casts it; each
	 * handler reaches the service through here, so the cast throws ClassCastException if the
	 * configured portal service is of another type.
	 */
	protected SecSignIdService getService()
	{
		return (SecSignIdService)MailSender.getInstance().getPortalService();
	}





	/**
	 * Delegates to the service's checker, so checkSecSignIds here and the service-side check in
	 * login consult the same account checker object.
	 */
	@Override
	protected AccountChecker getAccountChecker()
	{
		return getService().getAccountChecker();
	}





	/**
	 * Neither the secret nor the connection is examined.
	 */
	@Override
	protected boolean isRequestAllowed(String secretSecSignID, Connection connection)
	{
		// SecSign ID portal requests are always allowed
		return true;
	}





	/**
	 * Runs one map-returning request inside a single transaction on the SecSign ID database. The
	 * handler chosen by the code receives that connection, not dbConnection, which only the
	 * superclass fallback uses. What the handler returns becomes the AJAX reply; many handlers
	 * return null when there is nothing to report, and that null is passed on unchanged.
	 */
	@Override
	protected Map<String, Object> handleRequest(BaseSession session, int requestCode, Connection dbConnection)
			throws BadRequestException
	{
		final MailSender mailSender = MailSender.getInstance();
		ApiSession userData = (ApiSession)session;
		Map<String, Object> map = null;

		Connection secsignidDB = null;
		try
		{
			// When the SecSign ID database is inactive, secsignidDB stays null, every handler
			// receives null as its connection, and the commit, rollback and release steps below
			// are all skipped.
			if(mailSender.getConfig().isSecSignIdDatabaseActive())
			{
				secsignidDB = mailSender.getDatabase("portaldb").getConnection();
				// Turning off auto-commit groups every write a handler makes, including several
				// service calls inside a loop, so they are committed together at the end or undone
				// together when any of them fails.
				secsignidDB.setAutoCommit(false);
			}
			// The handlers below neither commit nor close the connection; both happen in this
			// method after the switch, so a handler only has to throw to get its partial writes
			// undone.
			switch(requestCode)
			{
				case 5000:
					map = checkSecSignIds(dbConnection);
					break;
				case 5001:
					map = checkQuota(userData, secsignidDB);
					break;
				case 20002:
					map = sendConfirmEmail(userData, secsignidDB);
					break;
				case 20003:
					map = sendSurveyResult(userData);
					break;
				case 8001:
					map = updateUserSession(userData, secsignidDB);
					break;
				case 8000:
					map = updateSortType(userData, secsignidDB);
					break;
				case 8002:
					map = getUserSessionData(userData);
					break;
				case 8003:
					map = getUsageInfo(userData, secsignidDB);
					break;

				case 6000:
					map = getFolderList(userData, secsignidDB);
					break;
				case 6002:
					map = getFolderAndParents(userData, secsignidDB);
					break;
				// Both codes share getFolderData; it tells a shared-link visitor from a logged-in
				// owner by the session type, not by which of the two codes arrived.
				case 6001:
				case 60001:
					map = getFolderData(userData, secsignidDB);
					break;
				case 6003:
					map = getDeletedItems(userData, secsignidDB);
					break;
				case 6004:
					map = getAppFolders(userData, secsignidDB);
					break;
				case 6005:
					map = getHistoryList(userData, secsignidDB);
					break;
				// Both codes share getItemHistory, which picks folder or document history by
				// whichever of 'folderid' and 'fileid' is positive, with folderid taking
				// precedence.
				case 6006:
				case 6007:
					map = getItemHistory(userData, secsignidDB);
					break;
				case 6020:
					map = getDraftList(userData, secsignidDB);
					break;
				case 6021:
					map = getDraft(userData, secsignidDB);
					break;
				case 6022:
					map = saveDraft(userData, secsignidDB);
					break;
				case 6023:
					map = deleteDrafts(userData, secsignidDB);
					break;
				case 6160:
					map = labelItem(userData, secsignidDB);
					break;
				case 6200:
					map = createFolder(userData, secsignidDB);
					break;
				case 6201:
					map = deleteFolders(userData, secsignidDB);
					break;
				case 6202:
					map = restoreFolders(userData, secsignidDB);
					break;
				case 6203:
					map = moveFolders(userData, secsignidDB);
					break;
				case 6205:
					map = renameFolder(userData, secsignidDB);
					break;
				case 6050:
					map = getContactList(userData, secsignidDB);
					break;
				case 6070:
					map = getGroupList(userData, secsignidDB);
					break;
				case 6400:
					map = search(userData, secsignidDB);
					break;
				case 6051:
					map = addContact(userData, secsignidDB);
					break;
				case 6052:
					map = deleteContacts(userData, secsignidDB);
					break;
				case 6053:
					map = searchProfiles(userData, secsignidDB);
					break;
				case 6054:
					map = updateProfile(userData, secsignidDB);
					break;
				case 6055:
					map = updateOptions(userData, secsignidDB);
					break;
				case 6056:
					map = uploadCertificate(userData);
					break;
				case 6057:
					map = deleteCertificate(userData);
					break;
				case 6058:
					map = createCertificate(userData);
					break;
				case 6071:
					map = createGroup(userData, secsignidDB);
					break;
				case 6072:
					map = deleteGroups(userData, secsignidDB);
					break;
				case 6073:
					map = renameGroup(userData, secsignidDB);
					break;
				// The request code is passed on because it alone decides whether the listed
				// members are added (6074) or removed (6075).
				case 6074:
				case 6075:
					map = updateGroupMembers(userData, requestCode, secsignidDB);
					break;

				// processUpload also builds a page response, which is discarded on this path;
				// uploadDocument answers with the 'fileids' session attribute that processUpload
				// writes as a side effect.
				case 6102:
					map = uploadDocument(userData, secsignidDB);
					break;
				case 6103:
					map = uploadQualifiedSignature(userData, secsignidDB);
					break;
				case 6106:
					map = deleteDocuments(userData, secsignidDB);
					break;
				case 6107:
					map = restoreDocuments(userData, secsignidDB);
					break;
				case 6108:
					// The boolean argument selects move (false) or copy (true); the two codes
					// otherwise share parameters, service call and error handling.
					map = copyOrMoveDocuments(userData, false, secsignidDB);
					break;
				case 6109:
					map = copyOrMoveDocuments(userData, true, secsignidDB);
					break;
				case 6110:
					map = signDocuments(userData, secsignidDB);
					break;
				case 6111:
					map = renameDocument(userData, secsignidDB);
					break;
				case 6112:
					map = getDocumentVersions(userData, secsignidDB);
					break;
				case 6113:
					map = getDocument(userData, secsignidDB);
					break;

				case 6300:
					map = sendMessage(userData, secsignidDB);
					break;
				case 6301:
					map = getMessage(userData, secsignidDB);
					break;
				case 6302:
					map = deleteMessages(userData, secsignidDB);
					break;
				case 6303:
					map = restoreMessages(userData, secsignidDB);
					break;
				case 6304:
					map = copyOrMoveMessages(userData, false, secsignidDB);
					break;
				case 6305:
					map = copyOrMoveMessages(userData, true, secsignidDB);
					break;
				case 6306:
					map = checkInbox(userData, secsignidDB);
					break;
				case 6307:
					map = updateMessageStatus(userData, secsignidDB);
					break;
				case 6308:
					map = getNumberOfUnreadMessages(userData, secsignidDB);
					break;

				case 6500:
					map = getNotes(userData, secsignidDB);
					break;
				// Create and update share saveNote, which decides by whether a positive 'noteid'
				// is present; empty text turns the call into a delete.
				case 6501:
				case 6502:
					map = saveNote(userData, secsignidDB);
					break;
				case 6503:
					map = deleteNote(userData,secsignidDB);
					break;
					
				case 7000:
					map = createSharedAccessLink(userData, secsignidDB);
					break;
				case 7001:
					map = sendSharedAccessLink(userData);
					break;
				case 7002:
					map = deleteSharedAccessLinks(userData, secsignidDB);
					break;
				// Both codes share updateFolderAccess; the 'ispublic' parameter, not the code,
				// chooses between a public share and shares for named receivers.
				case 7100:
				case 7101:
					map = updateFolderAccess(userData, secsignidDB);
					break;
				case 7102:
					map = getSharedFolderList(userData, secsignidDB);
					break;
				case 7103:
					map = setSharedFolderStatus(userData, secsignidDB);
					break;
				case 7104:
					map = deleteSharedFolder(userData, secsignidDB);
					break;
				case 7105:
					map = getNumberOfInvitations(userData, secsignidDB);
					break;

				// The external upload reuses processUpload; what marks it as a visitor request is
				// the request name, which getSessionCookieName maps to the extlink cookie.
				case 60000:
					map = uploadExtern(userData, secsignidDB);
					break;

				// Unknown codes go to the superclass with dbConnection, the caller's connection,
				// while the SecSign ID connection opened here is still committed or rolled back
				// and released by this method.
				default:
					map = super.handleRequest(userData, requestCode, dbConnection);
			}
			// Commit runs only after the handler returned normally; any exception skips it and
			// reaches one of the rollback branches below.
			if(secsignidDB != null)
				secsignidDB.commit();
		}
		catch(BadRequestException e)
		{
			// A BadRequestException already carries an error code for the client, so after rolling
			// back it is rethrown unchanged instead of wrapped; a failed rollback is only logged
			// so the original error still reaches the caller.
			if(secsignidDB != null)
			{
				Log.error("Rollback the SecSign ID database during a SecSign ID portal AJAX request due to: " + e.getMessage());
				try
				{
					MailSender.getInstance().getDatabase("portaldb").rollback(secsignidDB, e);
				}
				catch(SQLException e1)
				{
					Log.error(e1, "Rollback the SecSign ID database during a SecSign ID portal AJAX request failed");
				}
			}
			throw e;
		}
		catch(Exception e)
		{
			// Any other exception is logged with its stack trace, rolled back the same way and
			// wrapped into a BadRequestException that keeps its message and cause, so callers only
			// ever see BadRequestException.
			Log.error(e);
			if(secsignidDB != null)
			{
				Log.error("Rollback the SecSign ID database during a SecSign ID portal AJAX request due to: " + e.getMessage());
				try
				{
					MailSender.getInstance().getDatabase("portaldb").rollback(secsignidDB, e);
				}
				catch(SQLException e1)
				{
					Log.error(e1, "Rollback the SecSign ID database during a SecSign ID portal AJAX request failed");
				}
			}
			throw new BadRequestException(e.getMessage(), e);
		}
		finally
		{
			// Release sits in finally so the pooled connection goes back on success, on
			// BadRequestException and on any other exception alike.
			if(secsignidDB != null)
				MailSender.getInstance().getDatabase("portaldb").release(secsignidDB);
		}

		return map;
	}





	/**
	 * Handles the codes whose answer is a complete portal response, such as a page, a download or
	 * the login result, rather than a map, with the same commit-on-success, rollback-on-exception
	 * and release-in-finally pattern as handleRequest. Before dispatching, a referer from outside
	 * the portal is recorded and its key set as a cookie.
	 */
	@Override
	protected PortalResponse buildResponse(BaseSession session, int requestCode, Connection dbConnection)
			throws BadRequestException
	{
		PortalResponse response = null;
		Connection secsignidDB = null;
		ApiSession userData = (ApiSession)session;
		final MailSender mailSender = MailSender.getInstance();
		RequestParams params = getRequestParams();
		try
		{
			// Unlike handleRequest, this path takes the connection from the pool without changing
			// its auto-commit setting.
			if(mailSender.getConfig().isSecSignIdDatabaseActive())
			{
				secsignidDB = mailSender.getDatabase("portaldb").getConnection();
			}
			// only some sites require a secondary database
			else if(requestCode == 6300 || requestCode == 6102 || requestCode == 6105 || requestCode == 70000
					|| requestCode == 7003)
			{
				// The request is not stopped here: an error message is queued for the page and the
				// switch below still runs, handing a null connection to the handler.
				Log.warn("Requested site " + requestCode
						+ " requires separate database connection, but secsign id database is not active.");
				addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50006006));
			}

			// Only referers that do not start with the portal's own base URL are recorded, so
			// navigation between portal pages never registers a referrer.
			String referer = params.getReferer();
			String portalBaseUrl = UrlHelper.getBaseUrl(getRequestUrl());
			if(referer != null && !referer.startsWith(portalBaseUrl))
			{
				// The referer is cut to its first 255 characters before registering; a
				// 300-character referer is stored as characters 0 to 254.
				if(referer.length() > 255)
				{
					referer = referer.substring(0, 255);
				}
				SecSignIdService service = getService();
				String userAgent = params.getUserAgent();
				// secsignidDB is passed as it is, which is null when the SecSign ID database is
				// inactive.
				String referrerKey = service.registerReferrer(getClientAddress(), userAgent, referer, secsignidDB);
				// The key returned by the service becomes the value of the
				// 'secsign-portal-referrer-id' cookie, so later requests from this browser carry
				// that referrer key back.
				PortalCookie refererCookie = new PortalCookie("secsign-portal-referrer-id", referrerKey, null, true, false,
						false);
				addCookie(refererCookie);
			}

			switch(requestCode)
			{
				case 3000:
					response = login(userData, secsignidDB);
					break;
				case 20004:
					response = getAccountTypes(userData, secsignidDB);
					break;
				case 6102:
					response = processUpload(userData, secsignidDB);
					break;
				case 6105:
					response = downloadDocument(userData, secsignidDB);
					break;
				case 6300:
					response = processSendMessage(userData, secsignidDB);
					break;
				case 70000:
					response = downloadForSecSigner(userData, secsignidDB);
					break;
				// viewSharedContent takes no session argument; it looks up or creates the
				// shared-link session itself from the cookie value.
				case 7003:
					response = viewSharedContent(secsignidDB);
					break;
				// Every other code, including the page codes not listed here, is built by the
				// superclass with the caller's dbConnection.
				default:
					response = super.buildResponse(userData, requestCode, dbConnection);
			}
			// Committed only after the response object was built without an exception.
			if(secsignidDB != null)
				secsignidDB.commit();
		}
		catch(BadRequestException e)
		{
			// As in handleRequest, a BadRequestException is rolled back and rethrown with its own
			// error code; a failing rollback is logged and does not hide the original error.
			if(secsignidDB != null)
			{
				Log.error("Rollback the SecSign ID database during a SecSign ID request due to: " + e.getMessage());
				try
				{
					mailSender.getIdDatabase().rollback(secsignidDB, e);
				}
				catch(SQLException e1)
				{
					Log.error(e1, "Rollback the SecSign ID database during a SecSign ID request failed");
				}
			}
			throw e;
		}
		catch(Exception e)
		{
			// Other exceptions are logged, rolled back and wrapped, so the caller always receives
			// a BadRequestException.
			Log.error(e);
			if(secsignidDB != null)
			{
				Log.error("Rollback the SecSign ID database during a SecSign ID request due to: " + e.getMessage());
				try
				{
					mailSender.getIdDatabase().rollback(secsignidDB, e);
				}
				catch(SQLException e1)
				{
					Log.error(e1, "Rollback the SecSign ID database during a SecSign ID request failed");
				}
			}
			throw new BadRequestException(e.getMessage(), e);
		}
		finally
		{
			// Released in finally on every path, back to the same 'portaldb' database the
			// connection was taken from.
			if(secsignidDB != null)
				mailSender.getDatabase("portaldb").release(secsignidDB);
		}

		return response;
	}





	/**
	 * Checks the session state in the session and in the authentication database.
	 * 
	 * @param session
	 *            The session object that holds the request context.
	 * @param connection
	 *            The JDBC connection for optimizing authentication session handling without additional connect/disconnect.
	 * @return The session state data.
	 */
	@Override
	protected Map<String, Object> checkAuthState(BaseSession session, Connection connection)
			throws BadRequestException
	{
		Map<String, Object> data = super.checkAuthState(session, connection);
		Integer authState = (Integer)data.get("authsessionstate");
		// The map from the superclass is returned unchanged whether or not the session is
		// destroyed, so the caller still sees the state value; a missing state leaves the session
		// untouched.
		if(authState != null && authState.intValue() == 3)
		{
			// authentication session state 3: destroy this session as well
			session.destroy(connection);
		}
		return data;
	}





	// Request 6106: reqDeleteDocument
	private final Map<String, Object> deleteDocuments(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		// Deletes the documents named in 'fileid' for the session's SecSign ID, either by setting
		// their delete flag in one service call or by deleting each one permanently. Without any
		// 'fileid' nothing happens and null is returned, and handleRequest still commits the empty
		// transaction.
		String secSignID = userData.getSecSignId();
		RequestParams params = getRequestParams();
		InetAddress requestAddress = getClientAddress();
		long[] docIds = parseIdParamList(userData, params, "fileid");
		// 'markasdeleted' missing or 'true' in any case only flags the documents; any other value,
		// such as 'false' or 'no', deletes them for good.
		String markAsDeleted = getStringParam(params, "markasdeleted");

		try
		{
			if(docIds != null)
			{
				SecSignIdService service = getService();
				// No shared-access secret or password applies to the owner's own request; both are
				// passed to the service as null.
				String password = null;
				String shAcc = null;
				if(markAsDeleted == null || Boolean.parseBoolean(markAsDeleted))
				{
					service.markDocumentsDeleted(docIds, true, secSignID, shAcc, password, requestAddress, connection);
					Log.debug("set delete flag of documents with ID " + IdListFormatter.format(docIds, 30) + ".");
				}
				else
				{
					boolean delete = true;
					// Permanent deletion goes one id at a time, so when a later id fails the
					// earlier deletions are undone together with the rest of the request by
					// handleRequest's rollback.
					for(long docId: docIds)
					{
						service.deleteDocument(docId, delete, secSignID, shAcc, password, requestAddress, connection);
						Log.info("SecSign ID '" + secSignID + "' has deleted the stored document with ID '" + docId + "'.");
					}
				}
			}
		}
		catch(BadRequestException e)
		{
			// Handlers in this class follow one pattern: a BadRequestException keeps its own error
			// code and is rethrown after logging, and anything else is wrapped with the handler's
			// own code, 1050000 here.
			Log.error("Cannot delete document in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete document in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete document ", 1050000, e);
		}

		return null;
	}





	// Request 6107: reqRestoreDocument
	private final Map<String, Object> restoreDocuments(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		String secSignID = userData.getSecSignId();
		RequestParams params = getRequestParams();
		long[] docIds = parseIdParamList(userData, params, "fileid");
		// 'parentfolderid' may carry a type prefix: '7_42' becomes 42. Restoring needs both
		// document ids and a positive target folder, otherwise the method returns null without
		// calling the service.
		long newFolderId = getIdParam(params, "parentfolderid");

		try
		{
			if(docIds != null && newFolderId > 0)
			{
				boolean copy = false;
				boolean restore = true;
				InetAddress requestAddress = getClientAddress();
				// Restore is a move with copy off and the restore flag on; the documents end up in
				// the chosen target folder.
				getService().moveDocuments(docIds, newFolderId, secSignID, null, null, copy, restore, requestAddress,
						connection);
				Log.debug("Documents " + Arrays.toString(docIds) + " successfully restored and moved to its new parent folder with ID "
						+ newFolderId + ".");
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot restore document in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot restore document in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot restore document ", 1050003, e);
		}

		return null;
	}





	// Request 6108: reqMoveDocument, 6109: reqCopyDocument
	private final Map<String, Object> copyOrMoveDocuments(ApiSession userData, boolean copy,
			Connection connection) throws BadRequestException
	{

		String secSignID = userData.getSecSignId();
		RequestParams params = getRequestParams();
		long[] docIds = parseIdParamList(userData, params, "fileid");
		// The target folder is not checked here: a missing or non-numeric 'folderid' reaches
		// moveDocuments as -1, and the service decides what to do with it.
		long newFolderId = getIdParam(params, "folderid");

		try
		{
			if(docIds != null)
			{
				getService().moveDocuments(docIds, newFolderId, secSignID, null, null, copy, false, getClientAddress(),
						connection);

				// The log records only how many documents were copied or moved, not their ids.
				Log.info("SecSign ID '" + secSignID + "' has " + (copy ? "copied " : "moved ") + docIds.length
						+ " documents with the specified IDs to folder " + newFolderId + ".");
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot move document in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot move document in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot move document ", 1050002, e);
		}

		return null;

	}





	// Request 6110: reqSignDocument
	private final Map<String, Object> signDocuments(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		long[] docIds = parseIdParamList(userData, getRequestParams(), "fileid");

		try
		{
			Map<String, Object> map = new HashMap<>();

			if(docIds != null)
			{
				// The reply lists the ids returned by the service for the signed documents, not
				// the ids sent in the request.
				long[] newDocIds = getService().signDocuments(secSignID, docIds, getClientAddress(), connection);
				String fileIds = "";
				// Each id gets the '201_' document prefix and a trailing comma: returned ids 5 and
				// 9 give '201_5,201_9,'. Without 'fileid' the reply is an empty map rather than
				// null.
				for(long id: newDocIds)
				{
					fileIds = fileIds + "201_" + id + ",";
				}
				map.put("fileids", fileIds);
				Log.info("SecSign ID '" + secSignID + "' has signed " + docIds.length + " documents.");
			}
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot sign documents in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot sign documents in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot sign documents ", 1050011, e);
		}
	}





	// Request 6111: reqRenameDocument
	private final Map<String, Object> renameDocument(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		String secSignID = userData.getSecSignId();
		RequestParams params = getRequestParams();
		long docID = getIdParam(params, "fileid");
		String newDocName = getStringParam(params, "name");
		// A missing name is answered with an 'error' entry in the map instead of an exception, so
		// the request still ends with a commit; an empty name is not caught here and goes to the
		// service.
		if(newDocName == null)
		{
			Map<String, Object> map = new HashMap<>();
			map.put("error", "no document name provided. document name is null");
			return map;
		}
		try
		{
			getService().renameDocument(docID, secSignID, null, null, newDocName, getClientAddress(), connection);
			Log.info("SecSign ID '" + secSignID + "' has rename the stored file with ID '" + docID + "'.");
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot rename document in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot rename document in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot rename document ", 1050001, e);
		}

		return null;
	}





	// Request 6112: reqGetDocumentVersion
	private final Map<String, Object> getDocumentVersions(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		long docId = getIdParam(getRequestParams(), "fileid");

		try
		{
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();
			// Every version is encoded as owned by the caller and outside a link session, so the
			// links count appears whenever a version has links.
			SdeDocument[] docVersions = service.getDocumentVersions(docId, secSignID, null, null, getClientAddress(),
					connection);

			// A null result from the service yields an empty 'data' list, not an error.
			if(docVersions != null)
			{
				for(SdeDocument doc: docVersions)
				{
					list.add(documentToString(userData, doc, true, false));
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;

		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get document versions in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get document versions in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get document versions ", 1050009, e);
		}
	}





	// Request 6113: reqGetItemData
	private final Map<String, Object> getDocument(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		long docId = getIdParam(getRequestParams(), "fileid");

		try
		{
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();
			// A null document produces an empty 'data' list; otherwise the list holds one
			// owner-view entry. Failures reuse the version-query log text and error code 1050009.
			SdeDocument doc = service.getDocumentData(docId, secSignID, getClientAddress(), connection);
			if(doc != null)
			{
				list.add(documentToString(userData, doc, true, false));
			}
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;

		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get document versions in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get document versions in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get document versions ", 1050009, e);
		}
	}





	// Request 5000: reqCheckSecSignId
	private final Map<String, Object> checkSecSignIds(Connection connection) throws BadRequestException
	{
		try
		{
			// Ids are split on ',' and ';', trimmed and de-duplicated but keep their case here;
			// each is lowercased only for the registration check, so 'X1, x1' keeps two entries
			// that are both checked as 'x1'.
			String[] secsignids = parseIdParam(getRequestParams(), "secsignidtocheck", false);
			List<String> list = new ArrayList<>();
			if(secsignids != null)
			{
				for(String secsignid: secsignids)
				{
					boolean success = false;
					try
					{
						success = getAccountChecker().isRegistered(secsignid.toLowerCase(), getDefaultAccountTypes(),
								connection);
					}
					catch(Exception e)
					{
						// A failing check is logged and counted as not registered, so one bad id
						// cannot abort the whole list.
						Log.error(e);
					}

					if(!success)
					{
						// The reply lists the ids that are not registered, spelled as in the
						// request; because parseIdParam collects them in a set, their order may
						// differ from the request.
						list.add(secsignid);
					}
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("nonexistingsecsignid", list);
			return map;
		}
		catch(Exception e)
		{
			Log.error("Could not check whether SecSign ID(s) '"
					+ getStringParam(getRequestParams(), "secsignidtocheck") + "' exist");
			throw new BadRequestException("Could not check whether SecSign ID(s) "
					+ getStringParam(getRequestParams(), "secsignidtocheck") + " exist",
					1000005, e);
		}
	}





	// Request 5001: reqCheckQuota
	private final Map<String, Object> checkQuota(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();

			boolean checkRegistered = false;
			boolean calculateQuotaForMessage = false;
			long quotaNeededForMessage = 0;
			// The quota is compared against a size only when 'filesize' is present; a non-numeric
			// value parses to 0 through getLongParam.
			if(getStringParam(params, "filesize") != null)
			{
				calculateQuotaForMessage = true;
				quotaNeededForMessage = getLongParam(params, "filesize");
			}

			String secSignID = userData.getSecSignId();
			String secSignIDentry = "id:" + secSignID + ";";

			QuotaInfo quotaInfo = service.getQuotaInfo(secSignID, checkRegistered, connection);

			// The 'exceed' field is appended only when a size was given and canStore refuses it;
			// without a size it never appears, whatever the usage.
			if(calculateQuotaForMessage && !quotaInfo.canStore(quotaNeededForMessage))
			{
				Log.debug("SecSign ID '" + secSignID + "' has exceeded its quota limit of '"
						+ quotaInfo.getAllowed() + "bytes' for storing " + quotaNeededForMessage + "bytes of data.");
				secSignIDentry = secSignIDentry + "exceed:" + secSignID + ";";
			}
			else
			{
				Log.debug("SecSign ID '" + secSignID + "' is allowed to store '" + quotaInfo.getAllowed()
						+ "bytes' of data and has '" + quotaInfo.getAvailable() + "bytes' still available.");
			}
			// The reply is one string: for id 'u1' over quota it begins
			// 'id:u1;exceed:u1;account:basic;' and continues with used, allowed, avail, upload and
			// download values in that order, each closed by ';'.
			secSignIDentry = secSignIDentry + "account:" + (quotaInfo.isPremium() ? "premium" : "basic") + ";";
			secSignIDentry = secSignIDentry + "used:" + quotaInfo.getUsed() + ";";
			secSignIDentry = secSignIDentry + "allowed:" + quotaInfo.getAllowed() + ";";
			secSignIDentry = secSignIDentry + "avail:" + quotaInfo.getAvailable() + ";";
			secSignIDentry = secSignIDentry + "upload:" + quotaInfo.getUploadLimit() + ";";
			secSignIDentry = secSignIDentry + "download:" + quotaInfo.getDownloadLimit() + ";";

			Map<String, Object> map = new HashMap<>();
			map.put("quota", secSignIDentry);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot check quota for secsign ids '"
					+ getStringParam(getRequestParams(), "secsignidtocheck") + "' in existing session of '"
					+ userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot check quota for secsign ids '"
					+ getStringParam(getRequestParams(), "secsignidtocheck") + "' in existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot check quota for secsign ids", 1000006, e);
		}
	}





	// Request 6050: reqGetContactList
	private final Map<String, Object> getContactList(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		// Returns the caller's address book as contact strings, where the caller's own entry also
		// carries settings and certificate descriptions. When the service returns no address book
		// at all, the reply holds only the caller's own contact.
		try
		{
			String secSignID = userData.getSecSignId();
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();

			AddressBookEntry[] books = service.getAddressBook(secSignID, connection);
			if(books != null)
			{
				for(AddressBookEntry book: books)
				{
					if(book != null)
					{
						ContactEntry contact = book.getContact();
						// An entry without contact details is still listed, as a stub that holds
						// only its SecSign ID, so every address-book entry appears in the reply.
						if(contact == null)
						{
							contact = new ContactEntry();
							contact.setSecSignId(book.getSecSignId());
						}

						// Compared case-insensitively, so the caller's own entry is recognised
						// whatever case is stored in the book.
						if(secSignID.equalsIgnoreCase(contact.getSecSignId()))
						{
							UserCertificate[] certificates = service.getCertificates(secSignID);
							List<UserCertificate> certsIn = new ArrayList<>();
							List<UserCertificate> certsOut = new ArrayList<>();
							// A failure while collecting softkey certificates is not fatal here:
							// its message is added to the list as a 'softkeyerror:' entry and the
							// contact is still emitted with whatever certsIn holds at that point.
							try
							{
								service.collectSoftkeyCertificates(secSignID, certificates, certsIn);
							}
							catch(Exception e)
							{
								Log.error(e);
								list.add("softkeyerror:" + e.getMessage());
							}

							if(certificates != null)
							{
								// Certificates not matched as softkey certificates go to certsOut;
								// contains relies on UserCertificate equality. The two arrays
								// become the 'ssudescr' and 'certdescr' fields in contactToString.
								for(UserCertificate cert: certificates)
								{
									if(!certsIn.contains(cert))
									{
										certsOut.add(cert);
									}
								}
							}

							list.add(contactToString(contact,
									certsIn.toArray(new UserCertificate[0]),
									certsOut.toArray(new UserCertificate[0]), true));
						}
						else
						{
							list.add(contactToString(contact, null, null, false));
						}
					}
				}
			}
			else
			{
				// In this fallback a softkey collection failure is not caught locally; it ends the
				// request, keeping its code if it is a BadRequestException and otherwise wrapped
				// with 1014000.
				ContactEntry entry = service.getContact(secSignID, connection);
				UserCertificate[] certificates = service.getCertificates(secSignID);
				List<UserCertificate> certsIn = new ArrayList<>();
				List<UserCertificate> certsOut = new ArrayList<>();
				service.collectSoftkeyCertificates(secSignID, certificates, certsIn);
				if(certificates != null)
				{
					for(UserCertificate cert: certificates)
					{
						if(!certsIn.contains(cert))
						{
							certsOut.add(cert);
						}
					}
				}
				list.add(contactToString(entry, certsIn.toArray(new UserCertificate[0]),
						certsOut.toArray(new UserCertificate[0]), true));
			}

			Map<String, Object> map = new HashMap<>();
			map.put("entry", list);
			return map;

		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get contact entries in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get contact entries in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get contact entries.", 1014000, e);
		}
	}





	// Request 6051: reqAddContact
	private final Map<String, Object> addContact(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();

			String secSignID = userData.getSecSignId();
			String secSignIDToAdd = getStringParam(params, "receiver");
			// An empty or missing receiver yields an 'error' entry instead of an exception, and
			// nothing is written.
			if(secSignIDToAdd == null || secSignIDToAdd.isEmpty())
			{
				Map<String, Object> map = new HashMap<>();
				map.put("error", "Cannot save contact. The SecSign ID of the contact is empty.");
				return map;
			}

			String note = null;
			// The entry is added without a note, then the added contact is read back and encoded
			// from its getPublicView() result, without the settings block.
			service.addAddressBookEntry(secSignID, secSignIDToAdd, false, note, connection);
			ContactEntry entry = service.getContact(secSignIDToAdd, connection);
			String contactEntry = contactToString(entry.getPublicView(), null, null, false);

			List<String> list = new ArrayList<>();
			list.add(contactEntry);

			Map<String, Object> map = new HashMap<>();
			map.put("entry", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot add address book entry in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot add address book entry in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot add address book entry", 1015000, e);

		}
	}





	// Request 6054: reqUpdateProfile
	private final Map<String, Object> updateProfile(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			// Builds the complete profile from this request: every field is set on the entry
			// passed to the service, so a field missing from the request is set to null there
			// rather than left as stored.
			ContactEntry contact = new ContactEntry();

			String firstname = getStringParam(params, "firstname");
			// Empty strings become null, so a cleared form field and a missing one are treated
			// alike; the same rule applies to every field below.
			if(firstname != null && firstname.isEmpty())
				firstname = null;
			contact.setFirstName(firstname);
			// Boolean.valueOf of a missing flag is false, so an absent visibility parameter sets
			// that visibility to false.
			contact.setFirstNameVisible(Boolean.valueOf(getStringParam(params, "firstname_visibility")));

			String middlename = getStringParam(params, "middlename");
			if(middlename != null && middlename.isEmpty())
				middlename = null;
			contact.setMiddleName(middlename);
			contact.setMiddleNameVisible(Boolean.valueOf(getStringParam(params, "middlename_visibility")));

			String familyname = getStringParam(params, "familyname");
			if(familyname != null && familyname.isEmpty())
				familyname = null;
			contact.setFamilyName(familyname);
			contact.setFamilyNameVisible(Boolean.valueOf(getStringParam(params, "familyname_visibility")));

			String company = getStringParam(params, "company");
			if(company != null && company.isEmpty())
				company = null;
			contact.setCompany(company);
			contact.setCompanyVisible(Boolean.valueOf(getStringParam(params, "company_visibility")));

			String email = getStringParam(params, "email");
			if(email != null && email.isEmpty())
				email = null;
			contact.setEmail(email);
			contact.setEmailVisible(Boolean.valueOf(getStringParam(params, "email_visibility")));

			String city = getStringParam(params, "city");
			if(city != null && city.isEmpty())
				city = null;
			contact.setCity(city);
			contact.setCityVisible(Boolean.valueOf(getStringParam(params, "city_visibility")));

			String statename = getStringParam(params, "statename");
			if(statename != null && statename.isEmpty())
				statename = null;
			contact.setStateName(statename);
			contact.setStateNameVisible(Boolean.valueOf(getStringParam(params, "statename_visibility")));

			String country = getStringParam(params, "country");
			if(country != null && country.isEmpty())
				country = null;
			contact.setCountry(country);
			contact.setCountryVisible(Boolean.valueOf(getStringParam(params, "country_visibility")));

			String zipcode = getStringParam(params, "zipcode");
			if(zipcode != null && zipcode.isEmpty())
				zipcode = null;
			// Zip codes longer than 20 characters are cut: a 22-character value keeps only its
			// first 20 characters.
			if(zipcode != null && zipcode.length() > 20)
				zipcode = zipcode.substring(0, 20);
			contact.setZipCode(zipcode);
			contact.setZipCodeVisible(Boolean.valueOf(getStringParam(params, "zipcode_visibility")));

			service.updateProfile(secSignID, contact, connection);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update/save addressbook in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update/save addressbook entry/entries in existing session of '" + userData.getSecSignId()
					+ "'");
			throw new BadRequestException("Cannot update/save options", e);
		}
	}





	// Request 8000: reqUpdateSortType
	private final Map<String, Object> updateSortType(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		SecSignIdService service = getService();
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		long folderId = getIdParam(params, "folderid");
		// sorttype and sortorder are read with any prefix kept; both are parsed inside the try, so
		// a missing or non-numeric value throws NumberFormatException, which is wrapped into a
		// BadRequestException.
		String sortType = getRawParam(params, "sorttype", false);
		String sortOrder = getRawParam(params, "sortorder", false);
		try
		{
			// The order is parsed as an int and widened to long for the service call.
			long order = Integer.parseInt(sortOrder);
			service.updateSortType(secSignID, folderId, Integer.parseInt(sortType), order, connection);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update sort type for folder '" + folderId + "' in existing session of '"
					+ userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update sort type for folder '" + folderId + "' in existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot update sort type for folder '" + folderId + "'.", e);
		}
	}





	// Request 6055: reqUpdateOptions
	private final Map<String, Object> updateOptions(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			getStringParam(params, "email");
			// Each flag is true only for 'true' in any case; a missing parameter turns that option
			// off, so the client has to send every option with each update.
			boolean msgrcv = Boolean.parseBoolean(getStringParam(params, "msgrcv"));
			boolean shareinv = Boolean.parseBoolean(getStringParam(params, "shareinv"));
			boolean writeshare = Boolean.parseBoolean(getStringParam(params, "writeshare"));
			boolean invaccepted = Boolean.parseBoolean(getStringParam(params, "invaccepted"));
			boolean showhelp = Boolean.parseBoolean(getStringParam(params, "showhelp"));
			boolean emptyfolderhelp = Boolean.parseBoolean(getStringParam(params, "emptyfolderhelp"));
			boolean contenthelp = Boolean.parseBoolean(getStringParam(params, "contenthelp"));
			boolean mobilehelp = Boolean.parseBoolean(getStringParam(params, "mobilehelp"));
			boolean ipadhelp = Boolean.parseBoolean(getStringParam(params, "ipadhelp"));
			boolean iphonehelp = Boolean.parseBoolean(getStringParam(params, "iphonehelp"));
			boolean newsletter = Boolean.parseBoolean(getStringParam(params, "newsletter"));
			boolean signuploads = Boolean.parseBoolean(getStringParam(params, "signuploads"));
			boolean storeorigdoc = Boolean.parseBoolean(getStringParam(params, "storeorigdoc"));
			String language = getStringParam(params, "language");
			// A language missing or shorter than two characters falls back to 'en'; longer values
			// are passed on unchecked.
			if(language == null || language.length() < 2)
			{
				language = "en";
			}
			service.updateOptions(secSignID, msgrcv, shareinv, writeshare, writeshare, invaccepted, invaccepted,
					showhelp, emptyfolderhelp, contenthelp, mobilehelp, ipadhelp, iphonehelp,
					newsletter, signuploads, storeorigdoc, language, connection);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update/save options in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update/save options entry/entries in existing session of '" + userData.getSecSignId()
					+ "'");
			throw new BadRequestException("Cannot update/save options", e);
		}
	}





	// Request 6056: reqUploadCertificate
	private final Map<String, Object> uploadCertificate(ApiSession userData) throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			List<UploadedFile> files = params.getUploadedFiles("userfile", true);
			// No uploaded 'userfile' means nothing to import: the reply is null, and the password
			// is not even checked.
			if(CollectionUtil.isEmpty(files))
			{
				return null;
			}
			String password = getStringParam(params, "pwd");
			if(password == null || password.isEmpty())
			{
				// A password is required as soon as a file is present, for both the single-file
				// and the two-file form.
				throw new BadRequestException("No password given for PKCS#12 softkey", 5500005);
			}
			// [0]: private key (pkcs8), [1]: certificate (der)
			byte[][] keyAndCert = new byte[2][];
			byte[] pkcs12 = null;
			// A single file is read whole into pkcs12 and keyAndCert stays empty; two or more
			// files are read as a key and certificate pair instead, and pkcs12 stays null.
			if(files.size() == 1)
			{
				FileContent content = service.readUploadedFile(files.get(0), secSignID, 0L);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				StreamUtil.copy(content.getInputStream(), stream, content.getLength());
				pkcs12 = stream.toByteArray();
			}
			else
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				FileContent content = service.readUploadedFile(files.get(0), secSignID, 0L);
				StreamUtil.copy(content.getInputStream(), stream, content.getLength());
				// The first file counts as the certificate only if its name ends with '.der'; any
				// other name makes it the key.
				if(files.get(0).getFileName().endsWith(".der"))
				{
					keyAndCert[1] = stream.toByteArray();
				}
				else
				{
					keyAndCert[0] = stream.toByteArray();
				}
				// reset empties the buffer so the second file's bytes do not follow the first
				// file's.
				stream.reset();
				FileContent secondContent = service.readUploadedFile(files.get(1), secSignID, 0L);
				StreamUtil.copy(secondContent.getInputStream(), stream, secondContent.getLength());
				// The second file counts as the key only if its name ends with '.pkcs8'. For
				// 'cert.der' then 'key.pkcs8', index 1 gets the certificate and index 0 the key;
				// files beyond the second are not read.
				if(files.get(1).getFileName().endsWith(".pkcs8"))
				{
					keyAndCert[0] = stream.toByteArray();
				}
				else
				{
					keyAndCert[1] = stream.toByteArray();
				}
			}
			service.importSoftkey(secSignID, pkcs12, keyAndCert, password);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update/save PKCS#12 softkey in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update/save PKCS#12 softkey entry in existing session of '" + userData.getSecSignId()
					+ "'");
			throw new BadRequestException("Cannot update/save PKCS#12 softkey", e);
		}
	}





	// Request 6057: reqDeleteCertificate
	private final Map<String, Object> deleteCertificate(ApiSession userData) throws BadRequestException
	{
		try
		{
			RequestParams params = getRequestParams();
			SecSignIdService service = getService();
			String id = getStringParam(params, "id");
			Long certificateId = null;
			if(id != null)
			{
				// A missing id passes null to deleteSoftkey; a non-numeric id throws
				// NumberFormatException, which is reported as a BadRequestException.
				certificateId = Long.valueOf(id);
			}
			service.deleteSoftkey(userData.getSecSignId(), certificateId);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete softkey in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete softkey in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot update/save options", e);
		}
	}





	// Request 6058: reqCreateCertificate
	private final Map<String, Object> createCertificate(ApiSession userData) throws BadRequestException
	{
		try
		{
			getService().createSoftkey(userData.getSecSignId());
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot create softkey in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot create softkey in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot update/save options", e);
		}
	}





	// Request 6053: reqSearchProfile
	private final Map<String, Object> searchProfiles(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			long startTime = System.currentTimeMillis();
			// The same limit of 250 is given to the service and applied again below, so at most
			// 250 entries are returned even if the service returns more.
			int maxResults = 250;
			String[] keywords = getKeywordParam(params, "keywords");
			List<String> list = new ArrayList<>();
			ContactEntry[] profiles = service.searchProfiles(keywords, maxResults, connection);
			long queryTime = System.currentTimeMillis();
			Log.info("Getting " + (profiles != null ? profiles.length : 0) + " profiles using like with '"
					+ Arrays.toString(keywords) + "' took " + (queryTime - startTime) + "ms");
			Log.info("Filter result found " + (profiles != null ? profiles.length : 0) + " profiles using '"
					+ Arrays.toString(keywords) + "'. Done in " + (System.currentTimeMillis() - queryTime) + "ms");
			if(profiles != null)
			{
				int max = Math.min(maxResults, profiles.length);
				for(int i = 0; i < max; i++)
				{
					ContactEntry profile = profiles[i];
					// Null profiles inside the array are skipped, but they still count toward the
					// 250 limit.
					if(profile != null)
					{
						list.add(contactToString(profile, null, null, false));
					}
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("entry", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot find profiles in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot find profiles in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot find profiles", e);
		}
	}





	// Request 6052: reqDelContact
	private final Map<String, Object> deleteContacts(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();

			String secSignID = userData.getSecSignId();
			// Receivers are lowercased and de-duplicated, then each is removed from the caller's
			// address book in turn.
			String[] secSignIDsToDel = parseIdParam(params, "receiver", true);

			if(secSignIDsToDel != null)
			{
				for(String secSignIDToDel: secSignIDsToDel)
				{
					service.deleteAddressBookEntry(secSignIDToDel, secSignID, connection);
				}
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete addressbook entry/entries in existing session of '" + userData.getSecSignId()
					+ "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete addressbook entry/entries in existing session of '" + userData.getSecSignId()
					+ "'");
			throw new BadRequestException("Cannot delete addressbook entry/entries", e);

		}
		return null;
	}





	// Request 6400: reqSearch
	private final Map<String, Object> search(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		// There is no try block: a service exception propagates to handleRequest, which rolls back
		// and wraps it without a request-specific error code.
		RequestParams params = getRequestParams();

		SecSignIdService service = getService();
		String secSignID = userData.getSecSignId();

		String[] keywords = getKeywordParam(params, "keywords");
		List<String> list = new ArrayList<>();
		// Results are of mixed types and encoded by type: folders with their own parent, documents
		// as owned by the caller, messages with the caller's bcc visibility. Items of any other
		// type are skipped silently.
		for(PortalItem item: service.search(keywords, secSignID, connection))
		{
			if(item instanceof Folder)
			{
				Long parentFolderId = null;
				list.add(folderToString((Folder)item, parentFolderId));
			}
			else if(item instanceof SdeDocument)
			{
				boolean isOwner = true;
				list.add(documentToString(userData, (SdeDocument)item, isOwner, false));
			}
			else if(item instanceof SdeMessage)
			{
				list.add(messageToString(userData, (SdeMessage)item));
			}
		}

		Map<String, Object> map = new HashMap<>();
		map.put("entry", list);
		return map;
	}


	// Request 6070: reqGetGroupList
	private final Map<String, Object> getGroupList(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdGroup[] groups = getService().getGroups(userData.getSecSignId(), connection);
			List<String> list = new ArrayList<>();

			if(groups != null)
			{
				for(SecSignIdGroup group: groups)
				{
					// Each group becomes 'id:302_<id>;name:<escaped
					// name>;members:<list>;type:302;'; group 4 with members a and b gives
					// 'id:302_4;name:...;members:a,b;type:302;'.
					String groupEntry = "id:302_" + group.getId().toString() + ";";
					groupEntry = groupEntry + "name:" + StringUtil.escape(group.getName())
							+ ";";
					String members = "";
					String[] memberArr = group.getMembers();
					if(memberArr != null)
					{
						// Commas go only between members, so there is no trailing comma; a group
						// without members gives an empty 'members:' field.
						for(int j = 0,n = memberArr.length; j < n; j++)
						{
							members = members + memberArr[j];
							if(j + 1 < n)
							{
								members = members + ",";
							}
						}
					}
					groupEntry = groupEntry + "members:" + members + ";";
					groupEntry = groupEntry + "type:302;";
					list.add(groupEntry);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("group", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get group list in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get group list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get group list", 1010000, e);
		}
	}





	// Request 6071: reqCreateGroup
	private final Map<String, Object> createGroup(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			RequestParams params = getRequestParams();
			SecSignIdService service = getService();
			// The group is created first with the 'grpname' value as given; if a member addition
			// fails afterwards, handleRequest's rollback also removes the new group.
			long groupID = service.createGroup(userData.getSecSignId(), getStringParam(params, "grpname"), connection);
			// add members to new group
			String grpMembers = getStringParam(params, "grpmembers");
			if(grpMembers != null && !grpMembers.isEmpty())
			{
				// Members are trimmed and blanks skipped: 'a, ,b' adds a and b.
				String[] members = StringUtil.split(grpMembers, ',');
				for(int j = 0; j < members.length; j++)
				{
					members[j] = members[j].trim();
					if(!members[j].isEmpty())
					{
						service.addGroupMember(groupID, members[j], connection);
					}
				}
			}
			Map<String, Object> map = new HashMap<>();
			// The new id is returned with the '302_' prefix that getGroupList uses for groups.
			map.put("grpid", "302_" + groupID);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot create group in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot create group in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException(e.getMessage(), e);
		}
	}





	// Request 6072: reqDeleteGroup
	private final Map<String, Object> deleteGroups(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			RequestParams params = getRequestParams();
			SecSignIdService service = getService();
			// Group ids may be prefixed ('302_4') or plain; each is deleted in turn with the
			// caller's SecSign ID.
			long[] groupIDs = parseIdParamList(userData, params, "grpid");
			if(groupIDs != null)
			{
				for(long groupID: groupIDs)
				{
					service.deleteGroup(groupID, userData.getSecSignId(), connection);
				}
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete group in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete group in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get drafts list", 1010002, e);
		}

		return null;
	}





	// Request 6073: reqUpdateGroup
	private final Map<String, Object> renameGroup(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			RequestParams params = getRequestParams();
			SecSignIdService service = getService();
			// A missing grpid becomes -1 and a missing name null; both go to the service
			// unchecked.
			long groupID = getIdParam(params, "grpid");
			String grpName = getStringParam(params, "grpname");
			service.renameGroup(groupID, userData.getSecSignId(), grpName, connection);
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot rename group in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot rename group in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException(e.getMessage(), e);
		}
		return null;
	}





	// Request 6074: reqAddGroupMembers, 6075: reqDeleteGroupMembers
	private final Map<String, Object> updateGroupMembers(ApiSession userData, int requestCode,
			Connection connection) throws BadRequestException
	{

		try
		{
			RequestParams params = getRequestParams();
			SecSignIdService service = getService();
			long groupID = getIdParam(params, "grpid");
			// ownGroup is called before any member change and its result is not used; an exception
			// from it stops the request before members are touched.
			service.ownGroup(groupID, userData.getSecSignId(), connection);

			String grpMembers = getStringParam(params, "grpmembers");
			if(grpMembers != null && !grpMembers.isEmpty())
			{
				String[] members = StringUtil.split(grpMembers, ',');
				// Only 6075 removes; any other code reaching here adds. Members are trimmed and
				// empty names skipped, as in createGroup.
				boolean add = requestCode == 6075 ? false : true;
				for(int j = 0; j < members.length; j++)
				{
					members[j] = members[j].trim();
					if(!members[j].isEmpty())
					{
						if(add)
						{
							service.addGroupMember(groupID, members[j], connection);
						}
						else
						{
							service.removeGroupMember(groupID, members[j], connection);
						}
					}
				}
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update group in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update group in existing session of  '" + userData.getSecSignId() + "'");
			throw new BadRequestException(e.getMessage(), e);
		}

		return null;
	}





	// Request 6020: reqGetDraftList
	private final Map<String, Object> getDraftList(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			List<String> list = new ArrayList<>();
			/* Get drafts */
			Long draftsFolderId = service.getSpecialFolderId(5L, secSignID, connection);
			if(null == draftsFolderId)
			{
				throw new BadRequestException("There is no drafts folder of SecSign ID '" + secSignID + "'.",
						1030000);
			}

			MessageDraft[] drafts = service.getDrafts(secSignID, connection);

			if(drafts != null)
			{
				for(MessageDraft draft: drafts)
				{
					String entry = "";
					long draftId = draft.getId().intValue();
					long msgId = draft.getMessageId().intValue();
					// 'id' and 'draftid' both carry the '202_' draft prefix, and 'msgid' links the
					// draft to its message with the '200_' prefix.
					entry += "id:202_" + draftId + ";";
					entry += "draftid:202_" + draftId + ";";
					entry += "msgid:200_" + msgId + ";";
					entry += "folderid:" + draftsFolderId + ";";
					entry += "type:202;";
					entry += "date:" + draft.getCreationDate().getTime() + ";";
					String subject = draft.getSubject();
					if(subject == null)
					{
						subject = "";
					}
					entry += "subject:" + StringUtil.escape(subject) + ";";
					/* Get receiver */
					DraftReceiver[] receiver = draft.getReceivers();
					if(receiver != null)
					{
						String to = "";
						String cc = "";
						String bc = "";
						for(DraftReceiver rec: receiver)
						{
							String address = rec.getSecSignId();
							// Roles 1, 2 and 3 fill to, cc and bcc; any other role is dropped.
							// Addresses are joined with ', ' and cutEnd removes the final two
							// characters, so 'a, b, ' becomes 'a, b'.
							switch(rec.getRole())
							{
								case 1:
									to += address + ", ";
									break;
								case 2:
									cc += address + ", ";
									break;
								case 3:
									bc += address + ", ";
									break;
							}
						}
						// The keys are assembled from pieces but produce plain 'to:', 'cc:' and
						// 'bcc:' fields, each possibly empty.
						entry += "to:" + StringUtil.cutEnd(to, 2) + ";" + "cc" + ":" + StringUtil.cutEnd(cc, 2)
								+ ";" + "bcc" + ":" + StringUtil.cutEnd(bc, 2) + ";";
					}
					/* Get files */
					SdeDocument[] files = draft.getDocuments();
					if(files != null)
					{
						String fileNames = "";
						String filenameIds = "";
						String filesizes = "";
						long size = 0L;
						// File lists keep a trailing comma after each element, and 'size' sums all
						// file sizes: files of 10 and 32 bytes give
						// 'filesizelist:10,32,;size:42;'.
						for(SdeDocument file: files)
						{
							filenameIds += "201_" + file.getId() + ",";
							fileNames += StringUtil.escape(file.getName()) + ",";
							filesizes += file.getSize().longValue() + ",";
							size += file.getSize();
						}
						entry += "filelist:" + filenameIds + ";";
						entry += "filenamelist:" + fileNames + ";";
						entry += "filesizelist:" + filesizes + ";";
						entry += "size:" + size + ";";
					}
					list.add(entry);
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get drafts list in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get drafts list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get drafts list", 1030000, e);
		}
	}





	// Request 6021: reqGetDraft
	private final Map<String, Object> getDraft(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long draftID = getIdParam(params, "draftid");
			MessageDraft draft = service.getDraft(secSignID, draftID, connection);
			Map<String, Object> map = new HashMap<>();
			map.put("secsignid", secSignID);
			if(draft == null)
			{
				// An unknown draft is not an error: the reply then holds only 'secsignid'.
				return map;
			}
			map.put("draftid", "202_" + draft.getId());
			map.put("msgid", "200_" + draft.getMessageId());
			map.put("subject", StringUtil.escape(draft.getSubject()));
			byte[] note = draft.getText();
			if(note != null)
			{
				// The stored text is bytes and is decoded with the same getCharset that saveDraft
				// uses to encode it.
				map.put("draft", StringUtil.escape(new String(note, getCharset())));
			}
			DraftReceiver[] receiver = draft.getReceivers();
			if(receiver != null)
			{
				String to = "";
				String cc = "";
				String bc = "";
				for(DraftReceiver rec: receiver)
				{
					String address = rec.getSecSignId();
					switch(rec.getRole())
					{
						case 1:
							to += address + ", ";
							break;
						case 2:
							cc += address + ", ";
							break;
						case 3:
							bc += address + ", ";
							break;
					}
				}
				// Unlike getDraftList, the recipient lists go into separate map keys, each trimmed
				// of its final ', ' by cutEnd.
				map.put("to", StringUtil.cutEnd(to, 2));
				map.put("cc", StringUtil.cutEnd(cc, 2));
				map.put("bcc", StringUtil.cutEnd(bc, 2));
			}
			/* Get files */
			SdeDocument[] files = draft.getDocuments();
			if(files != null)
			{
				String fileNames = "";
				String filenameIds = "";
				String filesizes = "";
				long size = 0L;
				for(SdeDocument file: files)
				{
					filenameIds += "201_" + file.getId() + ",";
					fileNames += StringUtil.escape(file.getName()) + ",";
					filesizes += file.getSize().longValue() + ",";
					size += file.getSize();
				}
				map.put("filelist", filenameIds);
				map.put("filenamelist", fileNames);
				map.put("filesizelist", filesizes);
				map.put("size", size);
			}
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get draft in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get draft in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get draft", 1030001, e);
		}
	}





	// Request 6022: reqSaveDraft
	private final Map<String, Object> saveDraft(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long draftID = getIdParam(params, "draftid");
			long replyID = getIdParam(params, "msgid");
			String subject = getStringParam(params, "subject");
			String draft = getStringParam(params, "textnote");
			// File ids are de-duplicated here because the last argument is true; receivers are
			// lowercased and de-duplicated by parseIdParam.
			long[] fileIds = parseIdParamList(userData, params, "fileid", true);
			String[] toReceiver = parseIdParam(params, "to", true);
			String[] ccReceiver = parseIdParam(params, "cc", true);
			String[] bcReceiver = parseIdParam(params, "bcc", true);
			Log.info("Try to save or update draft with the draft id '" + draftID + "'");
			// do not save empty draft!
			if((subject != null && !subject.isEmpty())
					|| (draft != null && !draft.isEmpty())
					|| (fileIds != null && fileIds.length > 0)
					|| (toReceiver != null && toReceiver.length > 0)
					|| (ccReceiver != null && ccReceiver.length > 0)
					|| (bcReceiver != null && bcReceiver.length > 0))
			{
				// The id returned by the service replaces the request's draftid; the text is
				// encoded with getCharset, and a missing text is passed as null.
				draftID = service.saveDraft(secSignID, draftID, replyID, toReceiver, ccReceiver, bcReceiver,
						fileIds, subject, (draft != null) ? draft.getBytes(getCharset()) : null, connection);
			}
			// When nothing was saved, draftID still holds the request value, so an empty draft
			// without 'draftid' answers '202_-1'.
			Map<String, Object> map = new HashMap<>();
			map.put("draftid", "202_" + draftID);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot save draft in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot save draft in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot save draft", 1030002, e);
		}
	}





	// Request 6023: reqDeleteDraft
	private final Map<String, Object> deleteDrafts(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			// Each draft is deleted in turn; if one fails, the earlier deletions are rolled back
			// with the rest of the request.
			long[] draftIds = parseIdParamList(userData, params, "draftid");
			if(draftIds != null)
			{
				for(long draftID: draftIds)
					service.deleteDraft(secSignID, draftID, connection);
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete draft in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete draft in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete draft", 1030003, e);
		}
		return null;
	}





	// Request 6500: reqGetNoteList
	private final Map<String, Object> getNotes(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		Long folderId = null;
		Long fileId = null;
		try
		{
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			// Notes belong to either a folder or a file: a positive folderid wins, and fileid is
			// read only when folderid is missing or not positive; with neither, both stay null for
			// the service.
			long id = getIdParam(params, "folderid");
			if(id > 0)
				folderId = id;
			else
			{
				id = getIdParam(params, "fileid");
				if(id > 0)
					fileId = id;
			}
			boolean version = false;
			// 'allversions' is read raw; absent or anything but 'true' keeps version false.
			String allVersions = getRawParam(params, "allversions", false);
			if(allVersions != null)
			{
				version = Boolean.parseBoolean(allVersions);
			}
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();
			Note[] notes = service.getNotes(secSignID, folderId, fileId, version,
					getClientAddress(), connection);
			if(notes != null)
			{
				for(Note note: notes)
				{
					// Each note is 'id:...;sender:...;date:<ms>;isread:<bool>;' and, when it has
					// text, 'note:' with the escaped text appended last.
					String noteEntry = "id:" + note.getId() + ";";
					noteEntry += "sender:" + note.getSender() + ";";
					noteEntry += "date:" + note.getCreationDate().getTime() + ";";
					boolean isread = note.isRead();
					noteEntry += "isread:" + isread + ";";
					byte[] content = note.getText();
					if(content != null)
					{
						String noteText = new String(content, getCharset());
						noteEntry += "note:" + StringUtil.escape(noteText);
					}
					list.add(noteEntry);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get note list for folder '" + folderId + "' or document '" + fileId
					+ "' in existing session of '" + userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get note list for folder '" + folderId + "' or document '" + fileId
					+ "' in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot add note", 1090000, e);
		}
	}





	// Request 6501: reqCreateNote, 6502: reqUpdateNote
	private final Map<String, Object> saveNote(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		Long noteId = null;
		Long folderId = null;
		Long fileId = null;
		try
		{
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			// noteid, folderid and fileid become null unless positive, so '-1' or a missing value
			// means not given.
			long id = getIdParam(params, "noteid");
			if(id > 0)
				noteId = id;
			id = getIdParam(params, "folderid");
			if(id > 0)
				folderId = id;
			else
			{
				id = getIdParam(params, "fileid");
				if(id > 0)
					fileId = id;
			}
			String newNote = getStringParam(params, "textnote");
			if(newNote == null)
				newNote = "";
			// A missing text is treated as empty before encoding with the portal charset.
			byte[] note = newNote.getBytes(getCharset());
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();
			// Add new note
			if(noteId == null && !newNote.isEmpty())
			{
				// A note is added only when no noteid was given and the text is non-empty; the
				// reply then also carries the creation date.
				Note newNoteObj = service.addNote(secSignID, folderId, fileId, note, getClientAddress(),
						connection);
				String noteEntry = "id:" + newNoteObj.getId() + ";";
				noteEntry += "sender:" + newNoteObj.getSender() + ";";
				noteEntry += "date:" + newNoteObj.getCreationDate().getTime() + ";";
				list.add(noteEntry);
				Log.debug("Note with new ID '" + newNoteObj.getId() + "' successfully added to folderId="
						+ folderId + " or documentId=" + fileId + " by SecSign ID '" + secSignID + "'.");
			}
			// Update note
			else
			{
				// An update with empty text becomes a delete; deleteNote reads noteid, folderid
				// and fileid again from the request rather than receiving them.
				if(newNote.isEmpty())
				{
					Log.debug("Will not create/update note because note text is empty. Will delete note '"
							+ noteId + "'.");
					return deleteNote(userData, connection);
				}
				// The update reply carries id and sender but, unlike the add reply, no date.
				Note newNoteObj = service.updateNote(secSignID, noteId, folderId, fileId, note,
						getClientAddress(), connection);
				String noteEntry = "id:" + newNoteObj.getId() + ";";
				noteEntry += "sender:" + newNoteObj.getSender() + ";";
				list.add(noteEntry);
				Log.debug("Note with ID '" + newNoteObj.getId() + "' successfully updated for folderId="
						+ folderId + " or documentId=" + fileId + " by SecSign ID '" + secSignID + "'.");
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot add/update note '" + noteId + "' for folder '" + folderId + "' or document '"
					+ fileId + "' in existing session of '" + userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot add/update note '" + noteId + "' for folder '" + folderId + "' or document '"
					+ fileId + "' in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot add/update note '" + noteId + "' for folder '" + folderId
					+ "' or document '" + fileId + "'.", 1090000, e);
		}
	}





	// Request 6503: reqDeleteNote
	private final Map<String, Object> deleteNote(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		Long noteId = null;
		Long folderId = null;
		Long fileId = null;
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long noteIdParam = getIdParam(params, "noteid");
			if(noteIdParam > 0)
				noteId = noteIdParam;
			long id = getIdParam(params, "folderid");
			if(id > 0)
				folderId = id;
			else
			{
				id = getIdParam(params, "fileid");
				if(id > 0)
					fileId = id;
			}

			// requireNonNull makes a missing or non-positive noteid throw a NullPointerException,
			// which the generic catch reports with code 1090001.
			service.deleteNote(secSignID, Objects.requireNonNull(noteId), folderId, fileId, getClientAddress(), connection);
			Log.debug("Note '" + noteIdParam + "' was deleted successfully.");

		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete note '" + noteId + "' for folder '" + folderId + "' or document '"
					+ fileId + "' in existing session of '" + userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete note '" + noteId + "' for folder '" + folderId + "' or document '"
					+ fileId + "' in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot add note", 1090001, e);
		}
		return null;
	}





	// Request 6160: reqLabelItem
	private final Map<String, Object> labelItem(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long itemID = getIdParam(params, "id");
			int label = getIntParam(params, "label");
			int itemType = getIntParam(params, "type");
			// Type 201 labels a document and 200 a message; any other value, including a missing
			// type read as 0, labels a folder. A missing label is sent as 0.
			if(itemType == 201)
				service.labelDocument(secSignID, itemID, label, getClientAddress(), connection);
			else if(itemType == 200)
				service.labelMessage(secSignID, itemID, label, getClientAddress(), connection);
			else
				service.labelFolder(secSignID, itemID, label, getClientAddress(), connection);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot label item in existing session of '" + userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot label item in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot label item", 1045000, e);

		}
	}





	// Request 6200: reqCreateFolder
	private final Map<String, Object> createFolder(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long fileFolderId = getIdParam(params, "folderid");
			Long parentId = null;
			// A non-positive or missing folderid leaves parentId null, and the service receives
			// null as the parent.
			if(fileFolderId > 0)
				parentId = fileFolderId;
			String folderName = getStringParam(params, "name");
			String invitedUsers = null;
			// Folder type 7 and no invited users are fixed for folders created through this
			// request.
			long newFolderID = service.createFolder(secSignID, folderName, 7L, parentId, invitedUsers, connection);

			Log.debug("folder " + folderName + " successfully added.");
			Map<String, Object> map = new HashMap<>();
			// The new id is returned as a plain number, without a type prefix.
			map.put("folderid", newFolderID);
			return map;
		}
		catch(BadRequestException e)
		{

			Log.error("Cannot add folder in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot add folder in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot add folder", 1040002, e);
		}
	}





	// Request 6201: reqDeleteFolder
	private final Map<String, Object> deleteFolders(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long[] ids = parseIdParamList(userData, params, "folderid");
			String markAsDeleted = getStringParam(params, "markasdeleted");
			InetAddress requestAddress = getClientAddress();
			if(ids != null)
			{

				String password = null;
				String shAcc = null;
				// Same rule as deleteDocuments: 'markasdeleted' missing or 'true' flags the
				// folder, other values delete it permanently; unlike documents, flagging also goes
				// one folder at a time.
				boolean delete = (markAsDeleted == null || Boolean.parseBoolean(markAsDeleted));
				for(long id: ids)
				{
					if(delete)
					{
						service.markFolderDeleted(id, true, secSignID, shAcc, password, requestAddress, connection);
					}
					else
					{
						service.deleteFolder(id, secSignID, shAcc, password, requestAddress, connection);
						Log.debug("Folder with ID '" + id
								+ "* including all subdirectories successfully deleted.");
					}
					Log.debug("Set delete flag of folder with ID '" + id + "'.");
				}
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete folder in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete folder in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete folder", 1040003, e);
		}
		return null;
	}





	// Request 6202: reqRestoreFolder
	private final Map<String, Object> restoreFolders(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long[] ids = parseIdParamList(userData, params, "folderid");
			long newFolderId = getIdParam(params, "parentfolderid");
			// Needs ids and a positive 'parentfolderid'; otherwise nothing is restored and null is
			// returned. The restore flag on moveFolders is what sets this apart from moveFolders
			// below.
			if(ids != null && newFolderId > 0)
			{
				boolean restore = true;
				service.moveFolders(ids, secSignID, null, newFolderId, restore, connection);
				Log.debug("Folders " + Arrays.toString(ids)
						+ " successfully restored and moved to its new parent folder with ID " + newFolderId + ".");
			}
		}
		catch(BadRequestException e)
		{

			Log.error("Cannot restore folder in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot restore folder in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot restore folder", 1040004, e);
		}
		return null;
	}





	// Request 6203: reqMoveFolder
	private final Map<String, Object> moveFolders(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long[] ids = parseIdParamList(userData, params, "folderid");
			// Here 'parentfolderid' is not checked, so a missing value reaches the service as -1.
			long newFolderId = getIdParam(params, "parentfolderid");
			if(ids != null)
			{
				boolean restore = false;
				service.moveFolders(ids, secSignID, null, newFolderId, restore, connection);
				Log.debug("Moved folders " + Arrays.toString(ids) + " successfully.");
			}
		}
		catch(BadRequestException e)
		{

			Log.error("Cannot move folder in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot move folder in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot move folder", 1040005, e);
		}
		return null;
	}





	// Request 6205: reqRenameFolder
	private final Map<String, Object> renameFolder(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			String newName = getStringParam(params, "name");
			// A missing name answers with an 'error' entry and no exception; an empty name is
			// passed on.
			if(newName == null)
			{
				Map<String, Object> map = new HashMap<>();
				map.put("error", "no folder name provided. folder name is null");
				return map;
			}
			long id = getIdParam(params, "folderid");
			service.renameFolder(id, secSignID, null, newName, connection);
			Log.debug("folder " + id + " successfully renamed to " + newName);

		}
		catch(BadRequestException e)
		{

			Log.error("Cannot rename folder in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot rename folder in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot rename folder", 1040006, e);
		}
		return null;
	}





	/**
	 * Helper for getDeletedItems with no catch of its own, so service exceptions reach that
	 * method's handlers and its error code.
	 */
	private final List<String> getDeletedMessages(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		SecSignIdService service = getService();
		String secSignID = userData.getSecSignId();
		List<String> list = new ArrayList<>();
		SdeMessage[] messages = service.getDeletedMessages(secSignID, connection);
		if(messages != null)
		{
			for(SdeMessage message: messages)
			{
				list.add(messageToString(userData, message));
			}
		}
		return list;
	}





	/**
	 * Deleted folders are encoded with their own parent id, since rootId is null.
	 */
	private final List<String> getDeletedFolders(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		SecSignIdService service = getService();
		String secSignID = userData.getSecSignId();
		List<String> list = new ArrayList<>();
		Folder[] folders = service.getDeletedFolders(secSignID, connection);
		if(folders != null)
		{
			for(Folder folder: folders)
			{
				Long root = null;
				list.add(folderToString(folder, root));
			}
		}
		return list;
	}





	/**
	 * Deleted documents are always encoded as owned by the caller.
	 */
	private final List<String> getDeletedDocuments(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		SecSignIdService service = getService();
		String secSignID = userData.getSecSignId();
		List<String> list = new ArrayList<>();
		SdeDocument[] files = service.getDeletedDocuments(secSignID, connection);
		if(files != null)
		{
			for(SdeDocument file: files)
			{
				boolean isOwner = true;
				list.add(documentToString(userData, file, isOwner, false));
			}
		}
		return list;
	}





	// Request 6000: reqGetFolderList
	private final Map<String, Object> getFolderList(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			boolean isSharedSession = false;
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			List<String> list = new ArrayList<>();
			// Folders are requested with the shared-session flag off and encoded with their own
			// parent ids.
			Folder[] folders = service.getFolderList(secSignID, null, isSharedSession, connection);

			if(folders != null)
			{
				for(Folder folder: folders)
				{
					Long root = null;
					list.add(folderToString(folder, root));
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get folder content", 1040001, e);
		}
	}





	// Request 6002: reqGetFolderAndParentsList
	private final Map<String, Object> getFolderAndParents(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			InetAddress requestAddress = getClientAddress();
			RequestParams params = getRequestParams();
			long folderId = getIdParam(params, "folderid");
			List<String> list = new ArrayList<>();
			// Without a positive folderid the reply is an empty list.
			if(folderId > 0)
			{
				boolean isOwner = true;
				boolean showDetails = true;
				Folder folder = service.getFolder(folderId, secSignID, null, isOwner, showDetails, showDetails,
						null, null, requestAddress, connection);
				list.add(folderToString(folder, null));

				// Walks upward until a folder has no parent or has access entries; that first
				// folder with accesses is still included. For folder 9 in 4 in top folder 1
				// without shares, it collects 9, 4, 1.
				while(folder.getParentId() != null && folder.getAccesses() == null)
				{
					folder = service.getFolder(folder.getParentId().longValue(), secSignID, null, isOwner, showDetails,
							showDetails, null, null, requestAddress, connection);
					list.add(folderToString(folder, null));
				}
			}
			// Reversing puts the topmost folder first, giving 1, 4, 9 for that example, the order
			// of a path.
			Collections.reverse(list);
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get folder content", 1040001, e);
		}
	}





	/**
	 * Gets the content of a SecSign ID folder or shared content of a SecSign Id in an extern link session.
	 * 
	 * @param userData
	 *            The API session object with the SecSign ID of the folder owner.
	 * @param connection
	 *            The database connection that can be reused.
	 * @return A map with the folder content entries.
	 * @throws BadRequestException
	 *             if an error occurs with error details for an appropriate error message.
	 */
	// Request 6001: reqGetFolderDataAsList, 60001: reqGetDataListForExtern
	private final Map<String, Object> getFolderData(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			RequestParams params = getRequestParams();
			long folderId = getIdParam(params, "folderid");
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			InetAddress requestAddress = getClientAddress();
			// A visitor through a shared link has an ExtLinkSession; that flag decides the branch
			// below, the entry format of documents and whether messages are listed.
			boolean linkSession = userData instanceof ExtLinkSession;

			List<String> list = new ArrayList<>();

			if(folderId > 0)
			{
				// A visitor's documents are encoded as owned (isOwner true); on the owner path
				// isOwner is recomputed from the folder's sender below.
				boolean isOwner = linkSession;
				boolean isNotOwner = false;
				String passwordForShare = null;
				String shareID = null;

				if(linkSession)
				{
					ExtLinkSession extLinkSession = (ExtLinkSession)userData;
					// the visitor sees only what the link shares, after its password was given
					shareID = extLinkSession.getSecret();
					// Secret and password come from the session that viewSharedContent filled, not
					// from this request.
					passwordForShare = extLinkSession.getPassword();
					// When the link shares a single document, the reply lists only the documents
					// whose ids are in the session's 'fileids' attribute, in the '201_5,201_9,'
					// form processUpload writes; blank items from the trailing comma are skipped
					// by parseIdStrings. The folder id is not used in this case.
					if(extLinkSession.getSharedAccess().getDocumentId() != null)
					{
						// single selected files from list
						String fileIds = userData.getAttribute("fileids");
						long[] ids = parseIdStrings(Arrays.asList(fileIds.split(",")), "fileid", false);
						for(long id: ids)
						{
							SdeDocument file = service.getDocument(id, secSignID, shareID,
									passwordForShare, requestAddress, connection);
							list.add(documentToString(userData, file, isOwner, linkSession));
						}
						Map<String, Object> map = new HashMap<>();
						map.put("data", list);
						return map;
					}
				}
				else
				{
					boolean showDetails = true;
					// The owner path first lists the folder itself, then its subfolders, with
					// details requested.
					Folder folder = service.getFolder(folderId, secSignID, null, showDetails, showDetails,
							showDetails, shareID, passwordForShare, requestAddress, connection);
					list.add(folderToString(folder, null));
					// Ownership compares the folder's sender with the session's id exactly, case
					// included.
					isOwner = folder.getSender().equals(secSignID);

					// add all subfolders
					Folder[] folders = service.getSubFolders(folderId, secSignID, isNotOwner, showDetails, true,
							shareID, passwordForShare, requestAddress, connection);
					if(folders != null)
					{
						for(int i = 0; i < folders.length; i++)
						{
							folder = folders[i];
							list.add(folderToString(folder, null));
						}
					}
				}

				// Documents are listed on both paths; a visitor's share secret and password travel
				// along here, while the owner's are null.
				SdeDocument[] files = service.getDocuments(folderId, secSignID, shareID, passwordForShare, isNotOwner,
						true, true, true, requestAddress, connection);

				// Documents are grouped by message id so each message listed below can carry its
				// attachments; a HashMap accepts the null key of documents without a message.
				Map<Long, List<SdeDocument>> documentsMap = new HashMap<>();
				if(files != null)
				{

					for(SdeDocument file: files)
					{
						// group documents by message
						List<SdeDocument> fileList = documentsMap.get(file.getMessageId());
						if(fileList == null)
						{
							List<SdeDocument> newList = new ArrayList<>();
							newList.add(file);
							documentsMap.put(file.getMessageId(), newList);
						}
						else
						{
							fileList.add(file);
						}
						list.add(documentToString(userData, file, isOwner, linkSession));
					}
				}

				// Visitors never see messages; for the owner each message gets its grouped
				// documents before encoding, so its file list fields reflect the documents in this
				// folder.
				if(!linkSession)
				{
					SdeMessage[] msgs = service.getMessages(folderId, secSignID, shareID, passwordForShare, false,
							isNotOwner, requestAddress, connection);
					if(null != msgs)
					{
						for(SdeMessage msg: msgs)
						{
							// add attached documents to message
							List<SdeDocument> documents = documentsMap.get(msg.getId());
							if(documents != null)
							{
								msg.setDocuments(documents.toArray(new SdeDocument[0]));
							}
							list.add(messageToString(userData, msg));
						}
					}
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get folder content", 1040001, e);
		}
	}





	// Request 6004: reqGetAppFolderList
	private final Map<String, Object> getAppFolders(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			Folder[] folders = getService().getAppFolders(userData.getSecSignId(), connection);
			List<String> list = new ArrayList<>();
			if(folders != null)
			{
				for(Folder folder: folders)
				{
					// Only folders of type 9 are kept from the service result; others are dropped.
					if(folder.getType().intValue() == 9L)
					{
						Long root = null;
						list.add(folderToString(folder, root));
					}
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get application folder list in existing session of '" + userData.getSecSignId()
					+ "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get application folder list in existing session of '" + userData.getSecSignId()
					+ "'");
			throw new BadRequestException("Cannot get application folder list", 1040001, e);
		}
	}





	// Request 6005: reqGetHistoryList
	private final Map<String, Object> getHistoryList(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			String actions = getStringParam(getRequestParams(), "actions");
			// 'actions' missing or 'true' fetches actions; history is limited to the last seven
			// days through daysFromNow(-7).
			boolean fetchActions = actions == null || Boolean.parseBoolean(actions);
			long startTime = System.currentTimeMillis();
			List<StatusHstry> histEntries = service.getHistory(secSignID, DateUtil.daysFromNow(-7), fetchActions,
					connection);

			List<String> list = new ArrayList<>();

			long endTime = System.currentTimeMillis();
			Log.debug("Got " + histEntries.size() + " history entries in " + (endTime - startTime) + "ms");

			Set<String> deletedFolders = new HashSet<>();
			// History type 0 marks folder entries; every other type is cast to a document entry.
			for(StatusHstry entry: histEntries)
			{
				if(entry.getHistoryType() == 0)
				{
					FolderStatusHstry folderHistory = (FolderStatusHstry)entry;
					// Deleted folders are collected while iterating, so only entries at or after a
					// folder's delete entry in the returned order are marked 'isdel': for [F5
					// renamed, F5 deleted, F5 moved] the flags are false, true, true.
					if(folderHistory.getChangeType().intValue() == SecSignIdService.DELETED)
					{
						deletedFolders.add(folderHistory.getFolderId());
					}
					list.add(folderHistoryToString(folderHistory, deletedFolders.contains(folderHistory.getFolderId())));
				}
				else
				{
					DocStatusHstry docHistory = (DocStatusHstry)entry;
					list.add(docHistoryToString(docHistory));
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get history entries in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get history entries in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get history entries", 1041001, e);
		}
	}





	// Request 6006: reqGetFolderHistoryList, 6007: reqGetDocumentHistoryList
	private final Map<String, Object> getItemHistory(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			String secSignID = userData.getSecSignId();
			RequestParams params = getRequestParams();
			long folderid = getIdParam(params, "folderid");
			long fileid = getIdParam(params, "fileid");
			long startTime = System.currentTimeMillis();
			List<String> list = new ArrayList<>();
			if(folderid > 0)
			{
				// At most 10 entries are requested per item; folderid takes precedence, fileid is
				// used only without a positive folderid, and with neither the list is empty.
				FolderStatusHstry[] histEntries = service.getFolderHistory(secSignID, folderid, null, 10,
						connection);
				long endTime = System.currentTimeMillis();
				Log.debug("Got " + (histEntries != null ? histEntries.length : 0)
						+ " history entries for folder in " + (endTime - startTime) + "ms");
				if(histEntries != null)
				{
					for(FolderStatusHstry folderHistory: histEntries)
					{
						// Per-item folder history never marks entries as deleted.
						list.add(folderHistoryToString(folderHistory, false));
					}
				}
			}
			else if(fileid > 0)
			{
				DocStatusHstry[] histEntries = service.getDocumentHistory(secSignID, fileid, null, 10, connection);
				long endTime = System.currentTimeMillis();
				Log.debug("Got " + (histEntries != null ? histEntries.length : 0)
						+ " history entries for document in " + (endTime - startTime) + "ms");
				if(histEntries != null)
				{
					for(DocStatusHstry docHistory: histEntries)
					{
						list.add(docHistoryToString(docHistory));
					}
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get history entries in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get history entries in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get history entries", 1041001, e);
		}
	}





	// Request 6003: reqGetDeletedItemsAsList
	private final Map<String, Object> getDeletedItems(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			List<String> list = new ArrayList<>();
			List<String> folders = getDeletedFolders(userData, connection);
			List<String> files = getDeletedDocuments(userData, connection);
			List<String> messages = getDeletedMessages(userData, connection);

			// Folders come first, then documents, then messages, each in the order the service
			// returned them.
			list.addAll(folders);
			list.addAll(files);
			list.addAll(messages);

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get folder contents list in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get folder content", 1040001, e);
		}
	}





	// Request 6301: reqGetMessage
	private final Map<String, Object> getMessage(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			InetAddress requestAddress = getClientAddress();
			String secSignID = userData.getSecSignId();
			long msgId = getIdParam(params, "msgid");
			// A non-positive or missing msgid answers with an 'error' entry instead of an
			// exception.
			if(msgId <= 0)
			{
				Map<String, Object> map = new HashMap<>();
				map.put("error", "no message with id #0");
				return map;
			}
			boolean withContent = true;
			SdeMessage message = service.getMessage(secSignID, null, null, msgId, withContent, requestAddress,
					connection);
			// Reading a message marks it read after it was fetched, within the same transaction,
			// so a later failure also undoes the read mark.
			service.setMessageRead(msgId, true, false, secSignID, requestAddress, connection);
			Map<String, Object> map = new HashMap<>();
			map.put("secsignid", secSignID);
			if(withContent)
			{
				byte[] content = message.getText();
				// The body bytes are decoded with the portal charset and escaped; only 'secsignid'
				// and 'message' are returned.
				map.put("message", StringUtil.escape(new String(content, getCharset())));
			}
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get message", 1060002, e);
		}
	}





	// Request 6307: reqUpdateMsgStatus
	private final Map<String, Object> updateMessageStatus(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long msgId = getIdParam(params, "msgid");
			if(msgId <= 0)
			{
				Map<String, Object> map = new HashMap<>();
				map.put("error", "no message with id #0");
				return map;
			}
			String markAsRead = getStringParam(params, "markasread");
			// 'markasread' missing or 'true' marks the message read; any other value marks it
			// unread.
			service.setMessageRead(msgId, markAsRead == null || Boolean.parseBoolean(markAsRead), false, secSignID,
					getClientAddress(), connection);
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get message", 1060002, e);
		}
	}





	// Request 6308: reqGetNumberOfUnreadMsg
	private final Map<String, Object> getNumberOfUnreadMessages(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		try
		{
			SecSignIdService service = getService();
			// Counts unread messages in special folder 2 of the caller and returns the count as a
			// string under 'data'.
			long count = service.countUnreadMessages(secSignID,
					service.getSpecialFolderId(2L, secSignID, connection).longValue(), connection);
			Map<String, Object> map = new HashMap<>();
			map.put("data", String.valueOf(count));
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get number of invitations for shared folder access session for '"
					+ userData.getSecSignId() + "': " + e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get number of invitations for shared folder access existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException(
					"Cannot get number of invitations for shared folder access", 1070001, e);
		}
	}





	// Request 6304: reqMoveMessage, 6305: reqCopyMessage
	private final Map<String, Object> copyOrMoveMessages(ApiSession userData, boolean copy, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		RequestParams params = getRequestParams();
		long[] msgIds = parseIdParamList(userData, params, "msgid");
		long newFolderId = getIdParam(params, "folderid");
		try
		{
			if(msgIds != null)
			{
				// The target folder is not checked; new ids from the service are only logged, and
				// only when copying.
				long[] newMsgIds = getService().moveMessages(msgIds, newFolderId, secSignID, null, null, copy, false,
						getClientAddress(), connection);
				if(copy)
				{
					Log.info("SecSign ID '" + secSignID + "' copied the stored messages with IDs '"
							+ IdListFormatter.format(msgIds, 30) + "'. The new message IDs are '"
							+ IdListFormatter.format(newMsgIds, 30) + "'.");
				}
				else
				{
					Log.info("SecSign ID '" + secSignID + "' moved the stored messages with IDs '"
							+ IdListFormatter.format(msgIds, 30) + "'.");
				}
			}
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot move message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot move message in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot move message", 1060003, e);
		}
	}





	// Request 6302: reqDeleteMessage
	private final Map<String, Object> deleteMessages(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			InetAddress requestAddress = getClientAddress();
			String secSignID = userData.getSecSignId();
			long[] msgIds = parseIdParamList(userData, params, "msgid");
			String markAsDeleted = getStringParam(params, "markasdeleted");
			String deleteAttachments = getStringParam(params, "deleteattach");
			if(msgIds != null)
			{
				// 'deleteattach' is true only for 'true', while 'markasdeleted' missing or 'true'
				// means flagging only.
				boolean withAttachments = Boolean.parseBoolean(deleteAttachments);
				boolean markDeleted = markAsDeleted == null || Boolean.parseBoolean(markAsDeleted);
				String password = null;
				String shAcc = null;
				for(long msgId: msgIds)
				{
					// When only flagging and attachments are not to be deleted, each attachment of
					// the message gets markAttachmentDeleted with true before the messages are
					// flagged.
					if(markDeleted && !withAttachments)
					{
						SdeDocument[] documents = service.getMessageDocuments(msgId, secSignID, shAcc, password,
								requestAddress, connection);
						if(documents != null)
						{
							for(SdeDocument document: documents)
							{
								service.markAttachmentDeleted(document.getId().intValue(), msgId, secSignID, shAcc,
										password, true, requestAddress, connection);
							}
						}
					}
					// The message's own draft (messages and drafts share one id sequence) is removed.
					service.deleteDraft(secSignID, msgId, connection);
				}
				// Flagging covers all ids in one service call after the per-message loop.
				if(markDeleted)
				{
					service.markMessagesDeleted(msgIds, true, secSignID, shAcc, password, requestAddress, connection);
					Log.debug("set delete flag of document with ID " + IdListFormatter.format(msgIds, 30) + ".");
				}
				else
				{
					boolean delete = true;
					Exception failure = null;
					for(long msgId: msgIds)
					{
						// A failure while deleting one message is kept, so the remaining messages
						// are still processed before it is thrown.
						try
						{
							service.deleteMessage(msgId, delete, secSignID, shAcc, password, requestAddress, connection);
							Log.info("SecSign ID '" + secSignID + "' has deleted the message with ID '"
									+ IdListFormatter.format(msgIds, 30) + "'.");
						}
						catch(Exception e)
						{
							Log.error(e, "SecSign ID '" + secSignID + "' could not delete the message with ID '" + msgId + "'.");
							failure = e;
						}
					}
					// Only the last failure is rethrown; earlier ones are just logged. With ids 1,
					// 2, 3 where 1 and 3 fail, message 2 is deleted, the exception of 3 is thrown,
					// and handleRequest's rollback then also undoes the deletion of 2.
					if(failure != null)
						throw failure;
				}
			}
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete message  in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete message", 1060004, e);
		}
	}





	// Request 6303: reqRestoreMessage
	private final Map<String, Object> restoreMessages(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			long[] msgIds = parseIdParamList(userData, params, "msgid");
			long newFolderId = getIdParam(params, "parentfolderid");
			// Needs ids and a positive 'parentfolderid'; moveMessages is called with copy false
			// and restore true.
			if(msgIds != null && newFolderId > 0)
			{
				service.moveMessages(msgIds, newFolderId, secSignID, null, null, false, true, getClientAddress(),
						connection);
				Log.debug("Messages " + Arrays.toString(msgIds)
						+ " successfully restored and moved to its new parent folder with ID " + newFolderId + ".");
			}
			return null;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot restore message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot restore message  in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot restore message", 1060005, e);
		}
	}





	// Request 6306: reqCheckInbox
	private final Map<String, Object> checkInbox(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		try
		{
			SecSignIdService service = getService();
			RequestParams params = getRequestParams();
			String secSignID = userData.getSecSignId();
			Map<String, Object> map = new HashMap<>();
			long time = getLongParam(params, "time");
			// A missing, zero or non-numeric 'time' answers '0' without querying.
			if(time <= 0)
			{
				map.put("messages", "0");
				return map;
			}
			// Counts messages in special folder 2 newer than the given time in epoch milliseconds
			// and reports the count as a string.
			SdeMessage[] messages = service.getNewMessages(secSignID,
					service.getSpecialFolderId(2L, secSignID, connection).longValue(), new Date(time), getClientAddress(),
					connection);
			map.put("messages", String.valueOf(messages != null ? messages.length : 0));
			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get message in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot get message", 1060002, e);
		}
	}





	@Override
	protected String getSessionCookieName()
	{
		RequestParams params = getRequestParams();
		String request = params.getParameter("request");
		String referer = params.getReferer();
		// The three named requests always belong to a shared-link visitor and use the extlink
		// cookie.
		if(!"viewsharedcontent".equals(request) && !"reqUploadExtern".equals(request)
				&& !"reqGetDataListForExtern".equals(request))
		{
			// Other requests also use the extlink cookie when sent from a page whose referer
			// contains 'viewsharedcontent', so AJAX calls from a shared-link page reach the
			// visitor's session instead of the portal login session.
			if(referer != null && referer.contains("viewsharedcontent"))
			{
				return "secsign-server-extlink-session-id";
			}
			return "secsign-portal-server-session-id";
		}
		return "secsign-server-extlink-session-id";
	}





	@Override
	protected PortalResponse createDefaultResponse(Connection connection)
	{
		// A mobile page is chosen only for a known client that is a mobile device, and never when
		// this handler is an ExtendedPortalHandler; every other case gets the regular page.
		if(clientInfo != null && clientInfo.isKnownClient() && clientInfo.isMobileDevice()
				&& !(this instanceof ExtendedPortalHandler))
		{
			return new MobilePortalPageResponse(this, connection);
		}
		return new PortalPageResponse(this, connection);
	}





	// Request 6300: reqSendMessage
	private final Map<String, Object> sendMessage(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		// Reuses processSendMessage for the AJAX path and discards its response, so the reply map
		// is always null.
		processSendMessage(userData, connection);
		return null;
	}





	// Request 6300: reqSendMessage
	private final PortalResponse processSendMessage(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		RequestParams params = getRequestParams();
		try
		{
			// The total attachment size is summed as an int and used only for logging.
			int bytes = 0;

			List<UploadedFile> attachedFiles = params.getUploadedFiles("userfile", true);

			for(UploadedFile f: attachedFiles)
			{
				bytes += f.getSize();
				Log.trace("Uploaded file '" + f.getFileName() + "' size = " + f.getSize()
						+ ".");
			}
			if(attachedFiles.isEmpty())
			{
				Log.debug("No file was uploaded.");
			}

			long[] storedFiles = parseIdParamList(userData, params, "fileid");
			String[] to = parseIdParam(params, "to", true);
			String[] cc = parseIdParam(params, "cc", true);
			String[] bc = parseIdParam(params, "bcc", true);

			if((to == null || to.length < 1) && (cc == null || cc.length < 1)
					&& (bc == null || bc.length < 1))
			{
				// Without any to, cc or bcc receiver nothing is sent and no error is raised: only
				// a log line is written and the default page is returned.
				Log.error("No receivers specified");
				return createDefaultResponse(connection);
			}

			// send message
			SecSignIdService service = getService();
			String subject = getStringParam(params, "subject");
			if(subject == null)
			{
				subject = "";
			}
			// Subjects longer than 255 characters are cut to 255; a missing subject or text
			// becomes empty before encoding.
			if(subject.length() > 255)
			{
				subject = subject.substring(0, 255);
			}
			String note = getStringParam(params, "textnote");
			if(note == null)
			{
				note = "";
			}
			byte[] noteBytes = note.getBytes(getCharset());

			boolean confirmed = true;
			// A positive msgid marks the new message as a reply; draftid is passed even when
			// missing, as -1.
			long parentId = getIdParam(params, "msgid");
			long draftid = getIdParam(params, "draftid");
			Long replyId = null;
			if(parentId > 0)
				replyId = parentId;

			// Uploaded attachments and already stored files from 'fileid' are sent together; the
			// value 1 and confirmed true are fixed arguments on this path.
			service.sendMessage(userData.getSecSignId(), to, cc, bc, subject, noteBytes,
					attachedFiles.toArray(new UploadedFile[0]), storedFiles, 1,
					replyId, confirmed, draftid, getClientAddress(), connection);

			if(!attachedFiles.isEmpty())
			{
				Log.info("SecSign ID '" + userData.getSecSignId() + "' has sent a message with "
						+ attachedFiles.size() + " file(s) of " + bytes + " bytes in total.");
			}
			else
			{
				Log.info("SecSign ID '" + userData.getSecSignId() + "' has sent a message with no attachments.");
			}

			// Pending mail jobs are processed right after sending, before the response is built.
			MailSender.processPendingJobs();
			// For the two form-post URIs an AJAX request gets a success message in the session,
			// steps back in the session history once, or twice for reply/forward, and is
			// redirected with 303 to '/'; both AJAX and non-AJAX then return null, so no page is
			// rendered.
			if(params.getRequestUri().endsWith("post_sendmsg") || params.getRequestUri().endsWith("post_reply_forward_msg"))
			{
				if(isAjaxRequest())
				{
					userData.setAttribute("message", "The message has been sent successfully.");
					userData.goBack();
					
					if(params.getRequestUri().endsWith("post_reply_forward_msg"))
						userData.goBack();
					
					redirect("/", 303, null);
				}
				return null;
			}
			return createDefaultResponse(connection);
		}
		catch(Exception e)
		{
			String error = e.getMessage();
			Log.error(e, "Cannot process the sending and storing message '" + userData.getSecSignId()
					+ "': " + error);
			if(isAjaxRequest())
			{
				// On failure an AJAX request stores the message as 'errormsg' in the session, and
				// the form-post URIs are also redirected to '/'. The exception is then rethrown,
				// wrapped with 1060000 unless it already is a BadRequestException.
				userData.setAttribute("errormsg", StringUtil.replace(error, "'", "'"));
				if(params.getRequestUri().endsWith("post_sendmsg") || params.getRequestUri().endsWith("post_reply_forward_msg"))
					redirect("/", 303, null);
			}
			if(e instanceof BadRequestException)
			{
				throw (BadRequestException)e;
			}
			throw new BadRequestException("Cannot send or store message", 1060000, e);
		}
	}



	// Request 6102: reqUploadDocument
	private final Map<String, Object> uploadDocument(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		processUpload(userData, connection);
		Map<String, Object> map = new HashMap<>();
		map.put("fileids", userData.getAttribute("fileids"));
		return map;
	}

	// Request 6103: reqUploadQualSig
	private final Map<String, Object> uploadQualifiedSignature(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		RequestParams params = getRequestParams();

		// The raw 'Signature' parameter is passed to the service unchanged.
		String signature = params.getParameter("Signature");
		String name = getStringParam(params, "name");

		long fileFolderId = getIdParam(params, "folderid");
		SecSignIdService service = getService();
		String secSignID = userData.getSecSignId();
		// Names not ending with '.pdf' or '.pkcs7' get '.pkcs7' appended: 'contract' becomes
		// 'contract.pkcs7', while 'contract.pdf' is kept.
		if(!FileNameUtil.endsWithAny(name, ".pdf", ".pkcs7")) {
			name = name + ".pkcs7";
		}
				
		// folderid goes as a Long even when missing (-1). The reply uses the same '201_<id>,'
		// format as processUpload.
		long docId = service.storeQualifiedSignature(secSignID, signature, name, Long.valueOf(fileFolderId), getClientAddress(),
				connection);
		Map<String, Object> map = new HashMap<>();
		map.put("fileids", "201_" + docId + ",");
		return map;
	}

	// Request 60000: reqUploadExtern (upload of a document by its shared access secret from
	// an external link)
	private final Map<String, Object> uploadExtern(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		// Shares processUpload with uploadDocument; processUpload reads the 'secret' and 'encr'
		// parameters in both cases and passes them to the service.
		processUpload(userData, connection);
		Map<String, Object> map = new HashMap<>();
		map.put("fileids", userData.getAttribute("fileids"));
		return map;
	}

	// Request 6102: reqUploadDocument
	// Request 60000: reqUploadExtern
	private final PortalResponse processUpload(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		// Stores every uploaded 'userfileN' part, as a new version of an existing document when a
		// matching 'versionN' parameter exists and otherwise as a new document; then records
		// hashes, optionally checks signatures and deletes documents that failed the check. The
		// '201_'-prefixed new ids are left in the session attribute 'fileids'.
		try
		{
			RequestParams params = getRequestParams();
			Map<String, UploadedFile> uploadedFiles = params.getUploadedFileMap("userfile");
			Map<String, String> fileVersions = params.getParametersWithPrefix("version");
			String uploadedFileIds = "";
			if(uploadedFiles != null && !uploadedFiles.isEmpty())
			{
				SecSignIdService service = getService();
				String secSignID = userData.getSecSignId();
				// Both values are null when the parameters are absent and are passed through to
				// every service call below.
				String sharedAccessSecret = params.getParameter("secret");
				String password = params.getParameter("encr");
				// Signature checking is on when 'signfiles' is present at all, whatever its value.
				boolean signDoc = params.getParameter("signfiles") != null;
				long fileFolderId = getIdParam(params, "folderid");
				Long folderId;
				// A missing or non-positive folderid falls back to the session's home folder.
				if(fileFolderId > 0)
					folderId = fileFolderId;
				else
				{
					Log.debug("Got incorrect folder id. Will take home folder as default.");
					folderId = userData.getHomeFolderId();
				}
				InetAddress requestAddress = getClientAddress();
				boolean confirmed = true;

				// if a file version was uploaded, put this version as
				// new version to existing file.
				Collection<UploadedFile> uploadedFilesCollection = uploadedFiles.values();
				// Count and array are taken before the version loop removes entries, so the final
				// log and the hash list below still include version uploads.
				int uploadedFilesAmount = uploadedFilesCollection.size();
				int totalBytes = 0;
				UploadedFile[] uploadedFilesArray = uploadedFilesCollection.toArray(new UploadedFile[0]);

				if(fileVersions != null && !fileVersions.isEmpty())
				{
					int prefixLength = "version".length();
					// keys of both maps is the same, only different prefix:
					// "userfile"+fileIndex = "version"+fileIndex
					int counter = 0;
					long[] fileIDs = new long[uploadedFilesAmount];
					for(String key: fileVersions.keySet())
					{
						// The key suffix after 'version' pairs with the upload of the same suffix,
						// 'version1' with 'userfile1'; a version key without a matching file is
						// ignored.
						String index = key.substring(prefixLength);
						UploadedFile fileContent = uploadedFiles.get("userfile" + index);
						if(null != fileContent)
						{
							// The version value may carry a prefix: '201_77' stores this file as a
							// new version of document 77. A non-numeric value throws
							// NumberFormatException and fails the whole upload.
							Long version = Long.valueOf(getRawParam(params, key, true));
							long[] storedIds = service.storeDocuments(
									secSignID, sharedAccessSecret, password, new UploadedFile[] { fileContent },
									confirmed, folderId, version, requestAddress, connection);

							totalBytes += fileContent.getSize();
							uploadedFileIds += "201_" + storedIds[0] + ",";
							fileIDs[counter++] = storedIds[0];

							// Removing the paired file leaves only plain uploads for the second
							// storeDocuments call.
							uploadedFiles.remove("userfile" + index);
						}
					}
					// upload remaining files that are not version files
					if(!uploadedFiles.isEmpty())
					{
						UploadedFile[] filesToStore = uploadedFiles.values().toArray(new UploadedFile[0]);

						long[] newIDs = service.storeDocuments(secSignID, sharedAccessSecret, password, filesToStore,
								confirmed, folderId, null, requestAddress, connection);
						for(int i = 0; i < filesToStore.length; i++)
						{
							totalBytes += filesToStore[i].getSize();
							uploadedFileIds += "201_" + newIDs[i] + ",";
						}
						System.arraycopy(newIDs, 0, fileIDs, counter, newIDs.length);
					}
				}
				else
				{
					long[] fileIDs = service.storeDocuments(secSignID, sharedAccessSecret, password,
							uploadedFilesArray, confirmed, folderId, null, requestAddress, connection);
					for(int i = 0; i < uploadedFilesArray.length; i++)
					{
						totalBytes += uploadedFilesArray[i].getSize();
						uploadedFileIds += "201_" + fileIDs[i] + ",";
					}
				}

				// One hash record per uploaded file, in uploadedFilesArray order; signed uploads
				// add their signature hash when they have one.
				DocHashSig[] hashAndSigs = new DocHashSig[uploadedFilesArray.length];
				for(int i = 0; i < uploadedFilesArray.length; i++)
				{
					UploadedFile uploadedFile = uploadedFilesArray[i];
					DocHashSig hashSig = new DocHashSig();
					hashSig.setContentHash(uploadedFile.getContentHash());
					if(uploadedFile instanceof SignedUploadedFile)
					{
						SignedUploadedFile signedFile = ((SignedUploadedFile)uploadedFile);
						if(signedFile.getSignatureHash() != null)
							hashSig.setHashValue(new HashValue(signedFile.getSignatureHash()));
					}
					hashAndSigs[i] = hashSig;
				}

				// check signatures
				List<Long> sigCheckErrorFileIds = new ArrayList<>();
				if(signDoc)
				{
					// Unsigned uploads stay null in the array, keeping positions aligned with
					// hashAndSigs.
					SignedUploadedFile[] signedFileContents = new SignedUploadedFile[uploadedFilesArray.length];
					for(int i = 0; i < uploadedFilesArray.length; i++)
					{
						if(uploadedFilesArray[i] instanceof SignedUploadedFile)
							signedFileContents[i] = (SignedUploadedFile)uploadedFilesArray[i];
						else
							signedFileContents[i] = null;
					}
					try
					{
						service.checkSignatures(secSignID, signedFileContents, hashAndSigs, sigCheckErrorFileIds,
								folderId, requestAddress, connection);
					}
					catch(BadRequestException e)
					{
						// A signature check failure is added as a page error message and does not
						// abort the upload; ids the service placed in sigCheckErrorFileIds are
						// deleted below.
						addErrorMessage(e.toErrorMessage(true, getRequestLocale()));
					}
				}

				// set hash values
				service.storeHashValues(secSignID, hashAndSigs, connection);

				// delete files which showed a signature error in the signature check
				if(!sigCheckErrorFileIds.isEmpty())
				{
					boolean onlyOwner = false;
					for(Long docId: sigCheckErrorFileIds)
					{
						// Each listed document is deleted with onlyOwner false, passing the
						// shared-access secret and password of this request.
						service.deleteDocument(docId.longValue(), onlyOwner, secSignID, sharedAccessSecret, password,
								requestAddress, connection);
					}
				}

				Log.info("SecSign ID '" + userData.getSecSignId() + "' has uploaded " + uploadedFilesAmount
						+ " file(s) of " + totalBytes + " bytes in total.");
				MailSender.processPendingJobs();
			}
			else
			{
				Log.debug("No file was uploaded.");
			}
			// The new ids are stored in the session for uploadDocument and uploadExtern to read
			// afterwards.
			userData.setAttribute("fileids", uploadedFileIds);
			// When nothing was uploaded the attribute was just set to an empty string, clearing
			// ids from an earlier upload. The 'post_fileupload' URI answers AJAX requests by
			// redirect and others by null; every other URI gets the default page.
			if(params.getRequestUri().endsWith("post_fileupload"))
			{
				if(isAjaxRequest())
				{
					userData.setAttribute("message", "File was uploaded successfully");
					redirect("/", 303, null);
				}
				return null;
			}

			return createDefaultResponse(connection);
		}
		catch(Exception e)
		{
			String reply = e.getMessage();
			Log.error(e, "Cannot process the uploaded files of '" + userData.getSecSignId() + "': " + reply);
			// An AJAX caller gets the message as 'errormsg' and a 303 redirect; the exception is
			// still rethrown, wrapped with 1000001 unless it is a BadRequestException.
			if(isAjaxRequest())
			{
				userData.setAttribute("errormsg", reply);
				redirect("/", 303, null);
			}
			if(e instanceof BadRequestException)
			{
				throw (BadRequestException)e;
			}
			throw new BadRequestException("Cannot process the uploaded files", 1000001, e);
		}
	}





	/**
	 * Downloads the document or message attachment from SecSign ID.
	 * 
	 * @param userData
	 *            The user session object that holds the request context.
	 * @param connection
	 *            A JDBC connection to the query database for optimizing Portal request handling without
	 *            additional connect/disconnect overhead.
	 * @return A portal response object that holds the cookie to detect an end of download for non-ajax file
	 *         download requests.
	 * @throws BadRequestException
	 *             if an error occurs with error details for an appropriate error message.
	 */
	// Request 6105: reqDownloadDocument
	private final PortalResponse downloadDocument(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			long[] fileIDs = parseIdParamList(userData, params, "fileid");
			if(fileIDs == null || fileIDs.length < 1)
			{
				// No selected id raises ProcessingException, which the catch below wraps with code
				// 1000002.
				throw new ProcessingException("No file was selected.");
			}
			// 'view' true selects type 16 and anything else type 13 for getFileContent; the
			// variable keeps the attachment case as the default.
			boolean sendAsAttachment = !Boolean.parseBoolean(getStringParam(params, "view"));
			// If deliver to SecSigner Directory is requested, the SecSigner
			// download site will be executed.

			boolean secsignerRequest = Boolean.parseBoolean(getStringParam(params, "qualsigned"));

			if(secsignerRequest)
			{
				// The SecSigner path requires a configured SecSigner directory and hands over to
				// downloadForSecSigner, which reads the same 'fileid' and 'tsp' parameters.
				if(MailSender.getInstance().getConfig().getSecSignerDirectory() == null)
				{
					throw new BadRequestException("No SecSigner directory was specified. Therefore "
							+ "modified webstart files cannot be stored for SecSigner.");
				}
				return downloadForSecSigner(userData, connection);
			}

			// If a timestamp is given as parameter the servlet has to provide
			// a cookie with the same id to terminate the file download
			// progress bar after download process has finished.
			String fileDownloadTimestamp = getStringParam(params, "tsp");
			SecSignIdService service = getService();
			UploadedFile fileContent = null;
			// Content is fetched only for exactly one id; with several ids fileContent stays null
			// and that null is handed to FileDownloadResponse.
			if(fileIDs.length == 1)
			{
				long fileID = fileIDs[0];
				Log.debug("Providing the document with ID " + fileID + " for download.");
				String password = null;
				String shAcc = null;
				int type = 13;
				if(!sendAsAttachment)
					type = 16;
				fileContent = service.getFileContent(
						fileID, secSignID, password, shAcc, type, getClientAddress(), connection);
			}

			String reqFileName = getRawParam(params, "fileid", false);
			Object readyCookie = null;
			
			if(!params.isXmlHttpRequest())
			{
				// Non-ajax file download requests get a cookie named after the
				// file ID and the timestamp that signals the end of the download.
				final String readyCookieName = reqFileName + "_" + fileDownloadTimestamp;
				PortalCookie cookie = new PortalCookie(
						readyCookieName, "ready", null, false, false, false);
				addCookie(cookie);
			}

			Log.debug("Got filecontent object with stream and set cookie '" + readyCookie + "'.");

			return new FileDownloadResponse(this, fileContent);
		}
		catch(Exception e)
		{
			String reply = e.getMessage();
			Log.error(e, "Cannot process the file download of '" + secSignID + "': " + reply);
			userData.setAttribute("errormsg", reply);
			if(e instanceof BadRequestException)
			{
				throw (BadRequestException)e;
			}
			throw new BadRequestException(reply, 1000002, e);
		}
	}





	/**
	 * Downloads the document to be signed with the SecSigner.
	 * 
	 * @param userData
	 *            The user session object that holds the request context.
	 * @param connection
	 *            A JDBC connection to the query database for optimizing Portal request handling without
	 *            additional connect/disconnect overhead.
	 * @return A portal response object that holds the cookie to detect an end of download for non-ajax file
	 *         download requests.
	 * @throws BadRequestException
	 *             if an error occurs with error details for an appropriate error message.
	 */
	// Request 70000
	private final PortalResponse downloadForSecSigner(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			// If a timestamp is given as parameter the servlet has to provide
			// a cookie with the same id to terminate the file download
			// progress bar after download process has finished.
			String fileDownloadTimestamp = getStringParam(params, "tsp");
			long[] fileIDs = parseIdParamList(userData, params, "fileid");
			SecSignIdService service = getService();

			// Only the first id is used; a missing 'fileid' leaves fileIDs null, and the resulting
			// NullPointerException is wrapped with code 1000002.
			long fileID = fileIDs[0];
			Log.debug("Providing the document with ID " + fileID + " for download to be signed using SecSigner.");
			String password = null;
			String shAcc = null;
			// The content is fetched with type 21 and the document record separately, both under
			// the caller's id; SignedFileDownloadResponse receives both plus the portal URL.
			UploadedFile fileContent = service.getFileContent(fileID, secSignID, password, shAcc,
					21, getClientAddress(), connection);
			// SDE document for delivery to the SecSigner
			SdeDocument sdeDoc = service.getDocument(fileID, secSignID, null, null, getClientAddress(), connection);

		
			String reqFileName = getRawParam(params, "fileid", false);
			Object readyCookie = null;
			
			if(!params.isXmlHttpRequest())
			{
				// Non-ajax file download requests get a cookie named after the
				// file ID and the timestamp that signals the end of the download.
				final String readyCookieName = reqFileName + "_" + fileDownloadTimestamp;
				PortalCookie cookie = new PortalCookie(
						readyCookieName, "ready", null, false, false, false);
				addCookie(cookie);
			}

			Log.debug("Got filecontent object with stream and set cookie '" + readyCookie + "'.");
			String portalUrl = SecSignIdService.getPortalUrl(getRequestUrl());

			return new SignedFileDownloadResponse(this, sdeDoc, fileContent, portalUrl);
		}
		catch(Exception e)
		{
			String reply = e.getMessage();
			Log.error(e, "Cannot process the file download of '" + secSignID + "': " + reply);
			userData.setAttribute("errormsg", reply);
			if(e instanceof BadRequestException)
			{
				throw (BadRequestException)e;
			}
			throw new BadRequestException(reply, 1000002, e);
		}
	}






	/**
	 * Creates or updates the shared access link from current SecSignId session.
	 * 
	 * @param userData
	 *            The API session object that holds the user context.
	 * @param connection
	 *            A JDBC connection to the query database for optimizing Portal request handling without
	 *            additional connect/disconnect overhead.
	 * @return A map with the secret, the link ID and the URL of the shared access link.
	 * @throws BadRequestException
	 *             if an error occurs with error details for an appropriate error message.
	 */
	// Request 7000: reqCreateSharedAccessLink
	private final Map<String, Object> createSharedAccessLink(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			String password = getStringParam(params, "pwd");
			// An empty password means none, and null is passed to the service.
			if(password != null && password.isEmpty())
				password = null;
			long id = getIdParam(params, "sharedaccesslnkid");
			String sharedAccSecret = getStringParam(params, "secret");
			// An existing link is updated when 'sharedaccesslnkid' parses to 0 or more ('203_12'
			// gives 12) and a secret is given; otherwise a new link is created.
			if(id > -1 && sharedAccSecret != null && !sharedAccSecret.isEmpty())
			{
				boolean resetRetentionPeriod = true;
				// donorID 1, canInviteUsers false, isPublicShare false and resetRetentionPeriod
				// true are fixed here; 'retentionperiod' defaults to 0 when missing or
				// non-numeric.
				int donorID = 1;
				int retenPeriod = getIntParam(params, "retentionperiod");

				boolean canWrite = Boolean.parseBoolean(getStringParam(params, "canwrite"));
				boolean canInviteUsers = false;
				boolean isPublicShare = false;
				SecSignIdService service = getService();
				SharedAccess sharedAcc = service.updateSharedAccess(id, secSignID,
						password, resetRetentionPeriod, canWrite, canInviteUsers, isPublicShare,
						donorID, retenPeriod, connection);

				Map<String, Object> map = new HashMap<>();
				map.put("secret", sharedAcc.getSecret());
				// The update reply echoes the link id from the request with its prefix kept, while
				// a new link is reported as '203_<id>'.
				map.put("linkid", getRawParam(params, "sharedaccesslnkid", false));
				map.put("url", sharedAcc.getUrl());
				Log.debug("Updated the shared access link " + sharedAcc.getUrl());
				return map;
			}
			else
			{
				boolean resetRetentionPeriod = true;
				int donorID = 1;
				int retenPeriod = getIntParam(params, "retentionperiod");

				// the shared content is a file, a folder or a message
				Long sdeParentFile = null;
				Long sdeParentFolder = null;
				Long sdeParentMsg = null;
				// The shared item is chosen by precedence: a positive fileid, else a positive
				// folderid, else a positive msgid; the other two stay null, and with none all
				// three are null.
				long itemId = getIdParam(params, "fileid");
				if(itemId > 0)
					sdeParentFile = itemId;

				if(sdeParentFile == null)
				{
					itemId = getIdParam(params, "folderid");
					if(itemId > 0)
						sdeParentFolder = itemId;
				}

				if(sdeParentFile == null && sdeParentFolder==null)
				{
					itemId = getIdParam(params, "msgid");
					if(itemId > 0)
						sdeParentMsg = itemId;
				}

				boolean canWrite = Boolean.parseBoolean(getStringParam(params, "canwrite"));

				boolean canInviteUsers = false;
				boolean isPublicShare = false;
				SecSignIdService service = getService();
				SharedAccess sharedAcc = service.createSharedAccess(sdeParentFile, sdeParentMsg,
						sdeParentFolder, password, resetRetentionPeriod,
						canWrite, canInviteUsers, isPublicShare, donorID, retenPeriod, secSignID,
						getClientAddress(), getRequestUrl(), connection);

				Map<String, Object> map = new HashMap<>();
				map.put("secret", sharedAcc.getSecret());
				map.put("linkid", "203_" + sharedAcc.getId());
				map.put("url", sharedAcc.getUrl());
				Log.debug("Created the shared access link " + sharedAcc.getUrl());
				return map;
			}
		}
		catch(BadRequestException e)
		{
			Log.error(e, "Cannot create shared access link in existing session of '" + userData.getSecSignId()
					+ "'");
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot create shared access link in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot create shared access link", 1070003, e);
		}
	}





	// Request 7001: reqSendSharedAccessLink
	private final Map<String, Object> sendSharedAccessLink(BaseSession userData)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		String emailAddress="";
		try
		{
			emailAddress = getStringParam(params, "mailsharedaccess");
			String subject = getStringParam(params, "subject");
			String mailText = getStringParam(params, "textnote");

			// A missing address answers with an 'error' entry and nothing is sent.
			if(emailAddress == null || emailAddress.isEmpty())
			{
				Map<String, Object> map = new HashMap<>();
				map.put("error", "no email adress provided to create shared access link");
				return map;
			}

			String fileName = getStringParam(params, "name");
			String link = getStringParam(params, "sharedaccesslink");
			// Whether the user's text already contains the link decides whether it is wrapped in a
			// standard introduction.
			boolean linkIsNotPartOfText = !mailText.contains(link);

			if(subject == null || subject.isEmpty())
			{
				// A missing subject becomes a default sentence naming the sender.
				subject = secSignID + " has shared content with you.";
			}
			String note = "";
			// Three cases: text without the link is quoted inside an introduction naming the
			// content; text already containing the link is sent as written; no text gives a
			// one-sentence notice.
			if(!mailText.isEmpty())
			{
				if(linkIsNotPartOfText)
				{
					note += "The user " + secSignID + " has sent you a note:\n\n'";
					note += mailText + "'\n\n and shared the content '" + fileName
							+ "'.\n\n";
				}
				else
					note = mailText;
			}
			else
			{
				note += "The user " + secSignID + " has shared the content '" + fileName
						+ "'.\n\n";
			}

			// The link is appended unless the note already contains it, so it appears once in the
			// second case and is appended in the other two.
			if(!note.contains(link))
				note += "Use following link to access the shared content:\n\n" + link + "\n\n";

			boolean outsideReceiver = true;
			SecSignIdService service = getService();
			// Sent with outsideReceiver true; any failure, including a BadRequestException, is
			// wrapped with code 1070005 and the address in the message.
			service.sendMail(emailAddress, outsideReceiver, secSignID, subject, note);
		}
		catch(Exception e)
		{
			Log.error("Cannot send shared access link to mailreceiver " + emailAddress
					+ " existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot send shared access link to mailreceiver " + emailAddress, 1070005,
					e);
		}

		return null;
	}





	// Request 7002: reqDeleteSharedAccessLink
	private final Map<String, Object> deleteSharedAccessLinks(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			// Each id, prefixed or plain, is deleted for the caller; every failure becomes code
			// 1070004.
			long[] ids = parseIdParamList(userData, params, "sharedaccesslnkid");

			if(ids != null)
			{
				SecSignIdService service = getService();
				for(long id: ids)
				{
					service.deleteSharedAccess(id, secSignID, connection);
				}
			}
		}
		catch(Exception e)
		{
			Log.error("Cannot delete shared access link in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete shared access link", 1070004, e);
		}

		return null;
	}





	// Request 7003: viewsharedcontent
	private final PortalResponse viewSharedContent(Connection connection) throws BadRequestException
	{

		// Handles a shared link opened in the browser: it reuses or creates an extlink session,
		// asks for a password when the share has one, and then either delivers one file or lists
		// the shared items.
		RequestParams params = getRequestParams();
		String secret = params.getParameter("secret");
		String pwd = params.getParameter("pwd");
		String password = params.getParameter("encr");

		String requestResourceType = params.getParameter("resourcetype");
		// -1: Unknown type
		int resourceType=-1;
		if(requestResourceType != null)
		{
			try
			{
				// A non-numeric resourcetype is logged and leaves -1, so no single-file delivery
				// is attempted.
				resourceType = Integer.parseInt(requestResourceType);
			}
			catch(Exception e)
			{
				Log.error(e,"Couldnt parse shared access resource type (resourcetype="+requestResourceType+") from http request header");
			}
		}

		InetAddress requestAddress = getClientAddress();

		// Spaces are removed from the user agent only for the log lines.
		String remoteAddrAndClient = StringUtil.replace(params.getUserAgent(), " ", "");

		// Key of the session object (= cookie value)
		String sessionKey = params.getCookieValue(getSessionCookieName());
		Log.debug("Access to shared content from IP '" + requestAddress + "' with user agent string '"
				+ params.getUserAgent() + "'");

		SecSignIdService service = getService();
		try
		{
			boolean allowCreate = true;
			// The lookup uses the value of the cookie named by getSessionCookieName, which for
			// this request is the extlink cookie.
			ExtLinkSession extLinkSession = (ExtLinkSession)findSession(sessionKey, allowCreate);

			if(extLinkSession != null)
			{
				Log.debug("Found session for shared content for IP '" + requestAddress
						+ "' with shortened user agent string '" + remoteAddrAndClient + "'");

				// A session opened for another link is ended and dropped, so this request
				// continues as if no session existed.
				if(!secret.equals(extLinkSession.getSecret()))
				{
					Log.debug("Will end found session. Session found for IP '"
							+ requestAddress
							+ "' does not match the requested shared access secret from extern link.");
					extLinkSession.end();
					extLinkSession = null; // redo this request
				}
			}
			if(extLinkSession != null)
			{
				// The found session's id is set as the session cookie of the response.
				setSessionCookieId(extLinkSession.getSessionId());

				// The session is used only from the client address stored in it; from another
				// address the code warns and falls to the no-session path, which then creates no
				// new session because extLinkSession is still set.
				if(requestAddress.equals(extLinkSession.getClientAddress()))
				{
					// A password in 'encr', the form used in file links built by documentToString,
					// counts when 'pwd' is empty.
					if((pwd == null || pwd.isEmpty()) && password != null && !password.isEmpty())
					{
						pwd = password;
					}

					// Without any password the share is fetched unchecked; if it is protected, the
					// visitor gets the password form instead of content.
					if(pwd == null || pwd.isEmpty())
					{
						SharedAccess shAcc = service.getSharedAccess(secret, null,
								false, requestAddress, connection);

						if(shAcc.getPassword() != null)
						{
							// no password given in request
							return new SharedLinkLoginResponse(this, secret, connection);
						}
					}

					// shAcc with given password must exist.
					SharedAccess shAcc = service.getSharedAccess(secret,
							pwd, true, requestAddress, connection);

					// set shAcc to session and the pwd attribute
					String donorSecSignID = shAcc.getDonorSecSignId();
					// Donor, share, secret and password are stored on the session for follow-up
					// requests such as getFolderData.
					extLinkSession.setAttribute("donorSecSignID",
							donorSecSignID);
					extLinkSession.setSharedAccess(shAcc);
					extLinkSession.setSecret(secret);
					extLinkSession.setPassword(pwd);

					String requestedResourceIdStr = params.getParameter("resourceid");
					long resourceId = -1;
					if(requestedResourceIdStr != null)
					{
						try
						{
							// resourceid is parsed as an int; a non-numeric value is logged and
							// leaves -1.
							resourceId = Integer.parseInt(requestedResourceIdStr);
						}
						catch(Exception e)
						{
							Log.error(e,"Couldnt parse shared access resource id (resourceid="
									+ requestedResourceIdStr+") from http request header");
						}
					}

					boolean hasCompleteAccess = shAcc.hasCompleteAccess();

					// resourceType 201 is a download request for a single shared file
					if(resourceId > -1 && resourceType==201)
					{
						// A single file is delivered only for resourcetype 201 with a valid
						// resourceid, and only if the document exists and is not deleted; its
						// content is fetched under the document's owner.
						SdeDocument doc = service.getDocument(resourceId,null,secret, pwd, requestAddress,connection);
						if(doc!=null && doc.getDeletionDate() == null)
						{
							// deliver file
							UploadedFile fileContent = service.getFileContent(resourceId,
									service.getDocumentOwner(doc.getId().intValue(), connection), secret, pwd, 13,
									requestAddress, connection);

							// With complete access copySharedContent is called before the file is
							// returned.
							if(hasCompleteAccess)
							{
								service.copySharedContent(shAcc, secret,
										pwd, requestAddress, donorSecSignID, connection);
							}
							// The content was fetched with type 13, the code downloadDocument uses
							// for attachments.
							return new FileDownloadResponse(this, fileContent);
						}
						// A missing or deleted document adds an error message and the full listing
						// is shown instead.
						if(doc==null)
						{
							addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50006003));
						}
						else
						{
							addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50006004));
						}
						// displays all shared access contents if resource is not found
						List<PortalItem> items = collectItems(shAcc.getDonorSecSignId(), shAcc.getDocumentId(),
								shAcc.getFolderId(), secret, pwd, connection);
						return new SharedContentResponse(this, items, hasCompleteAccess, connection);
					}
					// An invalid share shows an empty listing rather than an error.
					if(!shAcc.isValid())
					{
						return new SharedContentResponse(this, null, hasCompleteAccess, connection);
					}
					// display share content
					List<PortalItem> items = collectItems(shAcc.getDonorSecSignId(), shAcc.getDocumentId(),
							shAcc.getFolderId(), secret, pwd, connection);
					return new SharedContentResponse(this, items, hasCompleteAccess, connection);
				}
				Log.warn("Current connection address does not match connection address in session.");
			}
			Log.debug("No session found for shared content for IP '" + requestAddress
					+ "' with shortened user agent string '" + remoteAddrAndClient + "'");

			SharedAccess shAcc;
			// No usable session: a given password is verified by getSharedAccess with checking on,
			// and a session is created only when none was found at all.
			if(pwd != null && !pwd.isEmpty())
			{
				shAcc = service.getSharedAccess(secret, pwd, true,
						requestAddress, connection);
				if(extLinkSession == null)
				{
					createSharedSession(shAcc.getDonorSecSignId(), shAcc, secret,
							pwd);
				}
			}
			else
			{
				// no password given in request
				shAcc = service.getSharedAccess(secret, null, false,
						requestAddress, connection);
				if(extLinkSession == null)
				{
					createSharedSession(shAcc.getDonorSecSignId(), shAcc, secret,
							pwd);
				}
				// When no password was given, a protected share answers with the password form,
				// after the session was already created.
				if(shAcc.getPassword() != null)
					return new SharedLinkLoginResponse(this, secret, connection);
			}

			String donorSecSignID = shAcc.getDonorSecSignId();
			// A share without donor cannot be listed, so an error message and an empty listing are
			// returned.
			if(donorSecSignID == null)
			{
				Log.error("Cannot access shared link because the donor '" + donorSecSignID + "' is null.");
				addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50006005));
				return new SharedContentResponse(this, null, false, connection);
			}

			boolean hasCompleteAccess = shAcc.hasCompleteAccess();

			// show all shared content
			List<PortalItem> items = collectItems(shAcc.getDonorSecSignId(), shAcc.getDocumentId(),
					shAcc.getFolderId(), secret, pwd, connection);
			return new SharedContentResponse(this, items, hasCompleteAccess, connection);
		}
		catch(BadRequestException e)
		{
			String theError = "Could not access shared link '" + secret + "'.";
			String[] paramSubstitutions = null;
			Log.error(e,theError);

			int errorCode = e.getErrorCode();
			// Code 1070007 is answered with the password form showing the error; 1070009 and
			// 1070010 keep their codes; every other code becomes 1070006 with the message as
			// substitution.
			if(errorCode == 1070007)
			{
				addErrorMessage(e.toErrorMessage(true, getRequestLocale()));
				return new SharedLinkLoginResponse(this, secret, connection);
			}
			// undetermined error, throw new general error
			if(errorCode != 1070009 && errorCode != 1070010)
			{
				paramSubstitutions = new String[]{ theError };
				errorCode = 1070006;
			}
			throw new BadRequestException(theError, errorCode, paramSubstitutions, e);
		}
		catch(Exception e)
		{
			// Undetermined error, throw new general error
			String theError = "Cannot access shared link '" + secret + "': " + e.getMessage();
			// Exceptions other than BadRequestException are always reported as 1070006 with the
			// message as substitution.
			Log.error(e, theError);
			throw new BadRequestException(theError, 1070006, new String[]{ theError }, e);
		}
	}





	// Request 20004: reqAccountTypes
	private final PortalResponse getAccountTypes(ApiSession userData, Connection connection)
	{
		return new AccountTypesResponse(this, userData, connection);
	}

	// Request 3000: reqLogin
	private final PortalResponse login(ApiSession userData, Connection connection)
	{
		RequestParams params = getRequestParams();
		SecSignIdService service = getService();

		String secsignid = params.getParameter("secsignid");
		boolean loggedIn = false;
		try
		{
			// Registration is checked against the default account types; an
			// AccountNotFoundException is logged and leaves loggedIn false, which adds an error
			// message naming the id.
			loggedIn = service.getAccountChecker().isRegistered(secsignid, getDefaultAccountTypes(), connection);
		}
		catch(AccountNotFoundException e)
		{
			Log.error(e, "SecSign ID does not exists.");
		}

		if(!loggedIn)
		{
			addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50000001, new String[]{ secsignid }));
		}
		else
		{
			String portalUrl = SecSignIdService.getPortalUrl(getRequestUrl());
			if(secsignid != null)
			{
				secsignid = secsignid.trim();
			}
			String apimethod = params.getParameter("apimethod");
			// An authentication session is created only when none exists; failures become page
			// error messages, not exceptions, so login always answers with the default page.
			if(userData == null)
			{
				try
				{
					String mobileBrowserType = "Portal Web";
					String keyAlgo = null;
					userData = (ApiSession)createAuthSession(keyAlgo, secsignid, "SecSign Portal",
							portalUrl, apimethod, mobileBrowserType, true,
							true, connection);
				}
				catch(BadRequestException e)
				{
					Log.error(e);
					addErrorMessage(e.toErrorMessage(true, getRequestLocale()));
				}
				catch(Exception e)
				{
					Log.error(e, "Cannot create authentication session for subscribed SecSign ID '" + secsignid
							+ "'");

					String error = e.getMessage();
					addErrorMessage(ErrorFactory.createMessage(getRequestLocale(), 50006001, new String[]{ error }));
				}
			}
		}
		// The default page is built with a null connection.
		return createDefaultResponse(null);
	}


	// Request 7100: reqCreateAndUpdateFolderAccess
	// Request 7101: reqCreateGlobalFolderAccess
	private final Map<String, Object> updateFolderAccess(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			// Each right is true only for 'true', so a missing right is false.
			boolean canRead = Boolean.parseBoolean(getStringParam(params, "canread"));
			boolean canWrite = Boolean.parseBoolean(getStringParam(params, "canwrite"));
			boolean canDelete = Boolean.parseBoolean(getStringParam(params, "candelete"));
			boolean canInviteUsers = Boolean.parseBoolean(getStringParam(params, "canshare"));
			long[] folderIds = parseIdParamList(userData, params, "folderid");
			boolean setFolderPublic = Boolean.parseBoolean(getStringParam(params, "ispublic"));

			Long fileFolderId = null;
			String invitedUsers = null;

			SecSignIdService service = getService();
			InetAddress requestAddress = getClientAddress();

			// A public share sets access with no receiver on each folder and returns the folder
			// ids as '3,8,' plus the portal URL.
			if(setFolderPublic)
			{
				String allFolders = "";
				if(folderIds != null)
				{
					String receivers = null;
					for(long id: folderIds)
					{
						service.setFolderAccess(id, receivers, fileFolderId, secSignID,
								invitedUsers, canRead, canWrite, canDelete, canInviteUsers, requestAddress,
								connection);
						allFolders += id + ",";
					}
				}
				Map<String, Object> map = new HashMap<>();
				map.put("folderid", allFolders);
				map.put("url", SecSignIdService.getPortalUrl(getRequestUrl()));
				return map;
			}
			else
			{
				String[] emailAddresses = parseIdParam(params, "receiver", true);
				// A share for named receivers needs at least one receiver, otherwise an 'error'
				// entry is returned.
				if(emailAddresses == null || emailAddresses.length < 1)
				{
					Log.info("No receivers specified");
					Map<String, Object> map = new HashMap<>();
					map.put("error", "Cannot create folder access. No SecSign ID was specified.");
					return map;
				}

				if(folderIds != null)
				{
					for(long id: folderIds)
					{
						for(String email: emailAddresses)
						{
							// The owner's own id is skipped case-insensitively: 2 folders and
							// receivers a, b and the owner make 4 setFolderAccess calls.
							if(!secSignID.equalsIgnoreCase(email))
								service.setFolderAccess(id, email, fileFolderId, secSignID, invitedUsers, canRead,
									canWrite, canDelete, canInviteUsers, requestAddress, connection);
						}
					}
				}
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot update folder access in existing session of '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot update folder access in existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot update folder access", 1070000, e);
		}
		return null;
	}

	// Request 7102: reqGetSharedFolderList
	private final Map<String, Object> getSharedFolderList(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		String secSignID = userData.getSecSignId();
		try
		{
			SecSignIdService service = getService();
			List<String> list = new ArrayList<>();
			String receiverSecSignID = null;
			boolean ignoreRootFolders = false;
			boolean getAllFolders = false;
			FolderAccess[] accesses = service.getFolderAccesses(secSignID, receiverSecSignID,
					ignoreRootFolders, getAllFolders, connection);
			if(accesses != null)
			{
				for(FolderAccess access: accesses)
				{
					// Deleted folders are skipped.
					Folder folder = access.getFolder();
					// filter out deleted folders
					if(folder.getDeletionDate() == null)
					{
						// The folder is encoded with only this access attached, so its share
						// fields describe just this receiver; both references are cleared again
						// once the string exists.
						folder.setAccesses(new FolderAccess[] { access });
						String folderEntry = folderToString(folder, null);
						// The access creation time is appended as 'date', after folderToString has
						// already written the folder's own 'date' field.
						folderEntry += "date:" + access.getCreationDate().getTime() + ";";
						list.add(folderEntry);
						folder.setAccesses(null);
						access.setFolder(null);
					}
				}
			}

			Folder[] folders = service.getPublicSharedFolders(secSignID, receiverSecSignID, connection);
			if(folders != null)
			{
				for(Folder folder: folders)
				{
					Long rootFolderId = null;
					list.add(folderToString(folder, rootFolderId));
				}
			}

			// The caller's shared-access links are listed as type 203 entries under the fixed
			// folder id 6.
			SharedAccess[] accs = service.getSharedAccesses(secSignID, true, connection);
			if(accs != null)
			{
				Long completeFolderId = 6L;
				for(int i = 0; i < accs.length; i++)
				{
					SharedAccess sAcc = accs[i];
					long contentType = 7;
					long contentId;
					// Content type is 201 for a document, 200 for a message and 7 otherwise, where
					// the folder id is used; document and message ids get their type prefix.
					if(sAcc.getDocumentId() != null)
					{
						contentType = 201;
						contentId = sAcc.getDocumentId().intValue();
					}
					else if(sAcc.getMessageId() != null)
					{
						contentType = 200;
						contentId = sAcc.getMessageId().intValue();
					}
					else
					{
						contentId = sAcc.getFolderId().intValue();
					}

					// A link without id gets its 1-based position: the third link would be
					// 'id:203_3;'. A link 12 on document 5 starts
					// 'id:203_12;folderid:6;type:203;conttype:201;contid:201_5;'.
					long linkId = i + 1;
					if(sAcc.getId() != null)
						linkId = sAcc.getId().intValue();
					String entry = "id:203_" + linkId + ";";
					entry += "folderid:" + completeFolderId + ";";
					entry += "type:203;";
					// shared access content (file, folder or message)
					entry += "conttype:" + contentType + ";";
					if(contentType == 201 || contentType == 200)
						entry += "contid:" + contentType + "_" + contentId + ";";
					else
						entry += "contid:" + contentId + ";";
					Date date = sAcc.getCreationDate();
					long retention = sAcc.getRetentionPeriod();

					entry += "date:" + date.getTime() + ";";
					entry += "retention:" + retention + ";";

					// URL and secret are included only when the link has a sender.
					if (sAcc.getSender() != null) {
						entry += "url:" + sAcc.getUrl() + ";";
						entry += "secret:" + sAcc.getSecret() + ";";
					}
					entry += "sender:" + secSignID + ";";
					if(sAcc.getName() != null)
						entry += "name:" + StringUtil.escape(sAcc.getName()) + ";";
					list.add(entry);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;

		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get folder access list and shared access link list in existing session of '"
					+ userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get folder access list and shared access link list in existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException(
					"Cannot get folder access list and shared access link list", 1070001, e);
		}
	}





	// Request 7103: reqSetSharedFolderStatus
	private final Map<String, Object> setSharedFolderStatus(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			long folderId = getIdParam(params, "folderid");
			String state = getStringParam(params, "invstate");
			// 'invstate' 'accepted' accepts (public folders through acceptPublicFolder), 'denied'
			// removes the caller's own access, and any other state is handled as a folder-access
			// update.
			boolean accept = "accepted".equals(state);
			boolean deny = "denied".equals(state);
			boolean isPublic = Boolean.parseBoolean(getStringParam(params, "ispublic"));
			Long parentFolderId = null;

			SecSignIdService service = getService();
			if(accept)
			{
				if(isPublic)
				{
					boolean folderAccessAccepted = true;
					service.acceptPublicFolder(secSignID, folderId, folderAccessAccepted, connection);
					return null;
				}
				String receivers = null;
				service.acceptFolderAccess(secSignID, receivers, parentFolderId, folderId, connection);
				return null;
			}
			if(deny)
			{
				String receivers = secSignID;
				service.removeFolderAccess(secSignID, receivers, parentFolderId, folderId, connection);
				return null;
			}
			return updateFolderAccess(userData, connection);
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot set status of shared folder invitation session for '" + userData.getSecSignId()
					+ "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot set status of shared folder invitation existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot accept or deny infitation", 1070002, e);
		}
	}





	// Request 7104: reqDeleteSharedFolder
	private final Map<String, Object> deleteSharedFolder(ApiSession userData, Connection connection)
			throws BadRequestException
	{

		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			SecSignIdService service = getService();
			long folderId = getIdParam(params, "folderid");
			String[] receivers = parseIdParam(params, "receiver", true);
			String ispublicString = getStringParam(params, "ispublic");
			String[] ispublic;
			// 'ispublic' may be a comma list parallel to the receivers; a single value applies to
			// the first receiver only, and the rest count as not public.
			if(ispublicString.indexOf(',') > 0)
				ispublic = StringUtil.split(ispublicString, ',');
			else
				ispublic = new String[]{ ispublicString };

			boolean isPublic = Boolean.parseBoolean(ispublic[0]);
			if(receivers != null)
			{
				Long parentFolderId = null;
				for(int i = 0; i < receivers.length; i++)
				{
					// Receiver i loses its own access unless flag i is true, in which case the
					// public access is removed instead.
					if(!(ispublic.length > i && Boolean.parseBoolean(ispublic[i])))
					{
						service.removeFolderAccess(secSignID, receivers[i], parentFolderId, folderId, connection);
					}
					else
					{
						service.removeFolderAccess(secSignID, null, null, folderId, connection);
					}
				}
			}
			else if(isPublic && ispublic.length==1)
			{
				// Without receivers, the public access is removed only for a single 'true' flag.
				service.removeFolderAccess(secSignID, null, null, folderId, connection);
			}
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot delete shared folder access session for '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot delete shared folder access existing session of '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete shared folder access", 1070002, e);
		}
		return null;
	}





	// Request 7105: reqNumberOfInvitations
	private final Map<String, Object> getNumberOfInvitations(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		try
		{
			// The count is returned as a string under 'data'.
			long count = getService().countInvitations(secSignID, connection);
			Map<String, Object> map = new HashMap<>();
			map.put("data", String.valueOf(count));

			return map;
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot get number of invitations for shared folder access session for '"
					+ userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot get number of invitations for shared folder access existing session of '"
					+ userData.getSecSignId() + "'");
			throw new BadRequestException(
					"Cannot get number of invitations for shared folder access", 1070001, e);
		}
	}

	// Request 20002: reqSendConfirmEMail
	private final Map<String, Object> sendConfirmEmail(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			// Sends to the address in 'email' for the caller; errors without their own code become
			// 1070002.
			getService().sendConfirmationEmail(secSignID, getStringParam(params, "email"), connection);
		}
		catch(BadRequestException e)
		{
			Log.error("Cannot send confirmation email or '" + userData.getSecSignId() + "': "
					+ e.getMessage());
			throw e;
		}
		catch(Exception e)
		{
			Log.error("Cannot send confirmation email for '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete shared folder access", 1070002, e);
		}
		return null;
	}

	// Request 20003: reqSendSurveyResult
	private final Map<String, Object> sendSurveyResult(ApiSession userData) throws BadRequestException
	{
		
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			SecSignIdService service = getService();
			// The survey answer goes by mail to the administrator account's SecSign ID, with the
			// caller as sender.
			String adminSecSignID = MailSender.getInstance().getAdministration().getAdminAccount().getSecSignId();
			String surveyResult = getStringParam(params, "surveyresult");
			service.sendMail(adminSecSignID, true, secSignID, "SecSign ID " + secSignID + " filled in Portal intro survey", "The SecSign ID "
					+ secSignID + " answered: " + surveyResult);
		}
		catch(Exception e)
		{
			Log.error("Cannot send confirmation email for '" + userData.getSecSignId() + "'");
			throw new BadRequestException("Cannot delete shared folder access", 1070002, e);
		}
		return null;
	}

	// Request 8001: reqUpdateUserSession
	private final Map<String, Object> updateUserSession(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		RequestParams params = getRequestParams();
		String secSignID = userData.getSecSignId();
		try
		{
			String id = getStringParam(params, "id");
			String folderId = getStringParam(params, "folderid");
			String name = getStringParam(params, "name");
			String type = getStringParam(params, "type");
			String filter = getStringParam(params, "filter");
			String keywords = getStringParam(params, "keywords");
			String highlight = getStringParam(params, "highlight");
			String expandpath = getStringParam(params, "expandpath");
			// Builds a query-style entry 'id=...&name=...' and appends folderid, type, filter,
			// keywords, highlight and expandpath only when non-empty; name, keywords, highlight
			// and expandpath are escaped, the others are not.
			String data = "id=" + id + "&name=" + StringUtil.escape(name);
			if(folderId != null && !folderId.isEmpty())
			{
				data += "&folderid=" + folderId;
			}
			if(type != null && !type.isEmpty())
			{
				data += "&type=" + type;
			}
			if(filter != null && !filter.isEmpty())
			{
				data += "&filter=" + filter;
			}
			if(keywords != null && !keywords.isEmpty())
			{
				data += "&keywords=" + StringUtil.escape(keywords);
			}
			if(highlight != null && !highlight.isEmpty())
			{
				data += "&highlight=" + StringUtil.escape(highlight);
			}
			if(expandpath != null && !expandpath.isEmpty())
			{
				data += "&expandpath=" + StringUtil.escape(expandpath);
			}
			// 'position' is 1-based: position 2 writes history index 1, and a missing position
			// gives index -1.
			userData.setHistoryEntry(getIntParam(params, "position") - 1, data);
			// update last time the folder was seen in the portal
			if(folderId != null && !folderId.isEmpty())
			{
				// folderid is parsed without prefix stripping, so it must be plain digits; '7_3'
				// throws and is wrapped.
				long fileFolderId = Long.parseLong(folderId);
				getService().updateFolderLastSeen(secSignID, fileFolderId, Boolean.FALSE, connection);
			}
		}
		catch(Exception e)
		{
			Log.error(e, "Cannot update of user session data '" + secSignID + "'");
			// Undetermined error, throw new general error
			if(e instanceof BadRequestException)
				throw (BadRequestException)e;
			else
				throw new BadRequestException("Cannot update user session data", e);
		}
		return null;

	}

	// Request 8002: reqGetUserSessionData
	private static Map<String, Object> getUserSessionData(ApiSession userData) throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		try
		{
			Map<String, Object> map = new HashMap<>();
			// Returns the session history list as is; an empty map means there is no history.
			List<String> historyList = userData.getHistory();
			if(historyList != null)
			{
				map.put("history", historyList);
			}
			return map;
		}
		catch(Exception e)
		{
			Log.error("Cannot get user session data '" + secSignID + "'");
			// Undetermined error, throw new general error
			throw new BadRequestException("Cannot get user session data", e);
		}
	}

	// Request 8003: reqGetUserUsageInfoData
	private final Map<String, Object> getUsageInfo(ApiSession userData, Connection connection)
			throws BadRequestException
	{
		String secSignID = userData.getSecSignId();
		SecSignIdService service = getService();
		try
		{
			long startTime = System.currentTimeMillis();
			Folder[] folders = service.getUsageFolders(secSignID, connection);

			List<String> list = new ArrayList<>();
			if(folders != null)
			{
				for(Folder folder: folders)
				{
					int folderType = folder.getType().intValue();
					// Only folder types 7, 2 and 3 are reported, each as
					// 'id:...;name:...;cs:<content size>;'.
					if(folderType == 7L || folderType == 2L || folderType == 3L)
					{
						list.add("id:" + folder.getId() + ";name:" + StringUtil.escape(folder.getName()) + ";cs:"
								+ folder.getContentSize() + ";");
					}
				}
			}
			long endTime = System.currentTimeMillis();
			Log.info("Got usage information for SecSign ID '" + secSignID + "' in " + (endTime - startTime) + "ms.");
			Map<String, Object> map = new HashMap<>();
			map.put("data", list);
			return map;
		}
		catch(Exception e)
		{
			Log.error("Cannot get info of user usage '" + secSignID + "'");
			throw new BadRequestException("Cannot get info of user usage ", e);
		}
	}


	/**
	 * Gathers the items a shared link exposes for SharedContentResponse: one undeleted document
	 * with its notes, or a folder tree walked breadth-first, each folder followed by its undeleted
	 * documents. Nothing is added when neither id is set.
	 */
	private final List<PortalItem> collectItems(String secSignID, Long documentId, Long folderId, String secret, String password, Connection connection) throws BadRequestException
	{
		SecSignIdService service = getService();
		InetAddress requestAddress = getClientAddress();
		List<PortalItem> itemsList = new ArrayList<>();
		if(documentId != null)
		{
			// The document is read through the share's secret and password; notes of all versions
			// are attached before the deletion check.
			SdeDocument document = service.getDocument(documentId.longValue(), null, secret, password, requestAddress,connection);
			document.setNotes(
					service.getNotes(secSignID,  null, documentId, true, requestAddress, connection));
			// if not deleted, add to list
			if(document.getDeletionDate() == null)
				itemsList.add(document);
		}
		else if(folderId != null)
		{
			boolean showFiles = false;
			boolean showGlobalShares = false;
			boolean markExpired = true;
			boolean withOwnedSubFolders = true;
			boolean showMessages = false;
			boolean withSharedSubFolders = false;
			boolean showHiddenDocs = false;
			boolean showInheritedFolderShares = true;

			
			// The top folder is fetched through the share's secret and password; its display name
			// is its own name.
			Folder currentFolder = service.getFolder(folderId.intValue(),null, null, withOwnedSubFolders, withSharedSubFolders, showHiddenDocs,secret, password,requestAddress, connection);

			String prefix = "";
			String userGroupOrRole = null;

			ArrayList<Folder> foldersQueue = new ArrayList<> ();
			foldersQueue.add(currentFolder);
			currentFolder.setDisplayName(prefix + currentFolder.getName());

			// Breadth-first walk; display names carry the name of the parent folder, set when
			// the parent queues its subfolders, and sorting uses the lowercase name.
			while(!foldersQueue.isEmpty())
			{
				currentFolder = foldersQueue.remove(0);

				itemsList.add(currentFolder);

				Folder[] subFolders = service.getSubFolders(currentFolder.getId().intValue(), userGroupOrRole, showFiles, withOwnedSubFolders, showMessages, secret, password, requestAddress, connection);
				if(subFolders != null)
				{
					// Sort container contents by name
					Arrays.sort(subFolders, Comparator.comparing(f -> f.getName().toLowerCase()));
					// Display names carry only the immediate parent's name: in A containing B
					// containing C, C is shown as 'B / C'.
					prefix = currentFolder.getName() + " / ";
					// add folders that are not deleted to the queue
					for(Folder subFolder: subFolders)
					{
						subFolder.setDisplayName(prefix + subFolder.getName());
						// Deleted subfolders are not queued, so neither they nor anything below
						// them is listed.
						if(subFolder.getDeletionDate() == null)
							foldersQueue.add(subFolder);
					}
				}

				
				SdeDocument[] attachments = service.getDocuments(currentFolder.getId().intValue(), userGroupOrRole, secret, password, showFiles, showGlobalShares, markExpired, showInheritedFolderShares, requestAddress, connection);
				if(attachments != null)
				{
					// Sort container contents by name
					Arrays.sort(attachments, Comparator.comparing(f -> f.getName().toLowerCase()));
					// Each folder's documents come right after it in the list; deleted documents
					// are skipped.
					for(SdeDocument attachment: attachments)
					{
						// if not deleted, add attachment to list
						if(attachment.getDeletionDate() == null)
							itemsList.add(attachment);
					}
				}
			}
		}
		return itemsList;
	}





	/**
	 * Encodes a folder as the 'key:value;' string the page parses, with an unprefixed id.
	 */
	private static String folderToString(Folder folder, Long rootId)
	{
		long id = folder.getId();
		// pid is 0 for a top folder; a given rootId replaces the parent in every case.
		long pid = 0;
		if(folder.getParentId() != null)
			pid = folder.getParentId();
		if(rootId != null)
			pid = rootId;

		PortalApiApp apiApp = folder.getApiApp();

		
		String folderEntry = "id:" + id + ";";
		folderEntry += "pid:" + pid + ";";
		folderEntry += "sort:" + folder.getSortType() + ";";
		folderEntry += "order:" + folder.getSortOrder() + ";";
		// App folders show the app's name and id instead of the folder name.
		if(apiApp != null)
		{
			folderEntry += "name:" + StringUtil.escape(apiApp.getAppName()) + ";";
			folderEntry += "appid:" + StringUtil.escape(apiApp.getAppId()) + ";";
		}
		else
			folderEntry += "name:" + StringUtil.escape(folder.getName()) + ";";

		if(folder.getDeletionDate() == null)
			folderEntry += "isdel:false;";
		else
		{
			folderEntry += "isdel:true;";
			folderEntry += "del:" + folder.getDeletionDate().getTime() + ";";
		}
		folderEntry += "type:" + folder.getType().intValue() + ";";
		folderEntry += "sender:" + folder.getSender() + ";";

		folderEntry += "label:" + folder.getLabel() + ";";
		// Share data is four parallel comma lists with one item per access; a null receiver is
		// shown as 'public', and rights combine r, w, d and s. Accesses a (read, write) and public
		// (read) give 'sharedrcv:a,public;' and 'rights:rw,r;'.
		FolderAccess[] shareInfo = folder.getAccesses();
		if(shareInfo != null)
		{
			String sharedrcv = "";
			String acc = "";
			String pub = "";
			String rights = "";
			int length = shareInfo.length;
			int i = 0;
			int lastIndex = shareInfo.length-1;
			for(i = 0; i < length; i++)
			{
				String email = shareInfo[i].getReceiver();
				sharedrcv += (email != null)?email:"public";
				acc += shareInfo[i].getAcceptState();
				pub += shareInfo[i].getPublicFlag();
				rights += (shareInfo[i].canRead().booleanValue()?"r":"") + (shareInfo[i].canWrite().booleanValue()?"w":"")
						+ (shareInfo[i].canDelete().booleanValue()?"d":"") + (shareInfo[i].canShare().booleanValue()?"s":"");
				if(i < lastIndex)
				{
					sharedrcv += ",";
					acc += ",";
					pub += ",";
					rights += ",";
				}
			}
			folderEntry += "sharedrcv:" + sharedrcv + ";";
			folderEntry += "acc:" + acc + ";";
			folderEntry += "public:" + pub + ";";
			folderEntry += "rights:" + rights + ";";
		}
		int links = folder.getLinkCount();
		folderEntry += "links:" + links + ";";
		Note[] notesList = folder.getNotes();
		// Notes give a count and the ids of unread notes, each followed by a comma.
		if(notesList != null)
		{
			folderEntry += "notes:" + notesList.length + ";";
			String unreadNotes = "";
			for(Note note: notesList)
			{
				if(!note.isRead())
				{
					unreadNotes += note.getId() + ",";
				}
			}
			folderEntry += "unreadnotes:" + unreadNotes + ";";
		}
		
		FolderStatus status = folder.getStatus();
		if(status != null)
		{
			folderEntry += "lm:" + status.getModificationDate().getTime() + ";";
			folderEntry += "mby:" + status.getModifiedBy() + ";";
			folderEntry += "ctype:" + status.getChangeType() + ";";
			folderEntry += "num:" + status.getCount() + ";";

		}
		FolderFlags flags = folder.getFlags();
		// Without flags the current time is reported as last seen.
		if(flags != null)
			folderEntry += "lastseen:" + flags.getLastSeen().getTime() + ";";
		else
			folderEntry += "lastseen:" + new Date().getTime() + ";";
		folderEntry += "date:" + folder.getCreationDate().getTime() + ";";
		return folderEntry;
	}


	private static String folderHistoryToString(FolderStatusHstry folderHistory, boolean containerDeleted)
	{
		String folderEntry  = "id:"   + folderHistory.getFolderId() + ";";
		folderEntry += "name:" + (folderHistory.getName() != null ? StringUtil.escape(folderHistory.getName()) : "") + ";";
		// History entries use type 400 for folders and documents alike; the folder id stays
		// unprefixed here.
		folderEntry += "type:400;";
		folderEntry += "ctype:" + folderHistory.getChangeType() + ";";
		folderEntry += "num:" + folderHistory.getCount() + ";";
		folderEntry += "by:" + folderHistory.getModifiedBy() + ";";
		folderEntry += "date:" + folderHistory.getDate().getTime() + ";";
		if(folderHistory.getDetail() != null)
			folderEntry += "detail:" + StringUtil.escape(folderHistory.getDetail()) + ";";
		// marks entries of folders that were deleted
		if(containerDeleted)
			folderEntry += "isdel:true;";

		return folderEntry;
	}


	private static String docHistoryToString(DocStatusHstry docHistory)
	{
		// Document ids get '201_', the folder stays plain, and a message id is added with '200_'
		// when present.
		String docEntry  = "id:201_" + docHistory.getDocumentId() + ";";
		docEntry += "name:" + (docHistory.getName() != null ? StringUtil.escape(docHistory.getName()) : "") + ";";
		docEntry += "type:400;";
		docEntry += "ctype:" + docHistory.getChangeType() + ";";
		docEntry += "by:" + docHistory.getModifiedBy() + ";";
		docEntry += "date:" + docHistory.getDate().getTime() + ";";
		docEntry += "size:" + docHistory.getSize() + ";";
		docEntry += "folderid:" + docHistory.getFolderId() + ";";
		if(docHistory.getMessageId() != null)
			docEntry += "msgid:200_" + docHistory.getMessageId() + ";";
		if(docHistory.getDetail() != null)
			docEntry += "detail:" + StringUtil.escape(docHistory.getDetail()) + ";";
		return docEntry;
	}


	private static String documentToString(ApiSession userData, SdeDocument doc, boolean isDocumentOwner, boolean linkSession)
	{
		long docId = doc.getId();
		long parentId= doc.getFolderId();
		// A link session gets a reduced entry: unprefixed id, folder, name, type and size.
		if(linkSession)
		{
			String docEntry  = "id:" + docId + ";";
			docEntry += "folderid:" + parentId + ";";
			docEntry += "name:" + StringUtil.escape(doc.getName()) + ";";
			docEntry += "type:201;";
			if(doc.getSize() != null)
				docEntry += "size:" + doc.getSize() + ";";
			// Without an ExtLinkSession the reduced entry is returned with no link.
			if(!(userData instanceof ExtLinkSession))
				return docEntry;
			// in a link session, provide the link
			ExtLinkSession extLinkSession = (ExtLinkSession)userData;
			String encr = "";
			if(extLinkSession.getPassword() != null)
			{
				encr = extLinkSession.getPassword();
			}
			// The link appends encr, resourceid and resourcetype=201 to the session's link URL,
			// which viewSharedContent reads to deliver that one file; encr is empty when the
			// session has no password. It comes last, after 'link:', with no trailing semicolon.
			String reqFilePath = extLinkSession.getLinkUrl() + "&" + "encr" + "="
					+ encr + "&" + "resourceid" + "=" + docId + "&"
					+ "resourcetype" + "=" + 201;
			return docEntry + "link:" + StringUtil.escape(reqFilePath);
		}

		String docEntry  = "id:201_" + docId + ";";
		docEntry += "folderid:" + parentId + ";";
		docEntry += "name:" + StringUtil.escape(doc.getName()) + ";";
		docEntry += "type:201;";
		docEntry += "label:" + doc.getLabel() + ";";
		DocStatus status = doc.getStatus();
		if(status != null)
		{
			docEntry += "lm:" + status.getModificationDate().getTime() + ";";
			docEntry += "mby:" + status.getModifiedBy() + ";";
			docEntry += "ctype:" + status.getChangeType() + ";";
		}

		// A hash signature adds the hash twice, as Base64 and as hex.
		DocHashSig sig = doc.getHashSig();
		if (null != sig) {
			HashValue hash = sig.getHashValue();
			docEntry += "hash64:" + new String(Base64Util.encode(hash.getBytes(), false), StandardCharsets.UTF_8) + ";";
			docEntry += "hash:" + DigestUtil.toHex(hash.getBytes()) + ";";
		}
		if(doc.getDeletionDate() == null)
			docEntry += "isdel:false;";
		else
		{
			docEntry += "isdel:true;";
			docEntry += "del:" + doc.getDeletionDate().getTime() + ";";
		}
		if(doc.getSize() != null)
			docEntry += "size:" + doc.getSize() + ";";
		if(doc.getCreationDate() != null)
			docEntry += "date:" + doc.getCreationDate().getTime() + ";";
		if(doc.getCreator() != null)
			docEntry += "creator:" + doc.getCreator() + ";";
		if(doc.getSender() != null)
			docEntry += "sender:" + doc.getSender() + ";";
		if(doc.getMessageId() != null)
		{
			Long msgId = doc.getMessageId();
			docEntry += "msgid:200_" + msgId + ";";
		}

		List<?> links = doc.getLinks();
		// The link count appears only for the owner and only when there is at least one link.
		if(isDocumentOwner && links != null && !links.isEmpty())
		{
			docEntry += "links:" + links.size() + ";";
		}

		Note[] notesList = doc.getNotes();
		if(notesList != null)
		{
			docEntry += "notes:" + notesList.length + ";";
			String unreadNotes = "";
			for(Note note: notesList)
			{
				if(!note.isRead())
				{
					unreadNotes += note.getId() + ",";
				}
			}
			docEntry += "unreadnotes:" + unreadNotes + ";";
		}

		Integer version = doc.getVersion();
		// A version of 0 or none adds no 'v' field.
		if(version != null && version.intValue() > 0)
			docEntry += "v:" + version.intValue() + ";";
		
		// The id of the first version for a new upload
		if(doc.getFirstVersionId() != null)
		{
			docEntry += "vid:201_" + doc.getFirstVersionId() + ";";
		}
		return docEntry;
	}


	private static String messageToString(ApiSession userData,SdeMessage message)
	{
		long id = message.getId().intValue();
		long parentId = 0;
		long folderId = message.getFolderId().intValue();
		String secSignID = userData.getSecSignId();
		String sender = message.getSender();

		String msgEntry = "id:200_" + id + ";";
		// msgpid is always '200_0'.
		msgEntry += "msgpid:200_" + parentId + ";";
		if(message.getReplyToId() != null)
			msgEntry += "replyid:200_" + message.getReplyToId() + ";";
		msgEntry += "folderid:" + folderId + ";";
		msgEntry += "type:200;";
		msgEntry += "sender:" + sender + ";";
		msgEntry += "label:" + message.getLabel() + ";";

		MessageFlags flags = message.getFlags();
		if(null != flags)  //flags can be null!!!
			msgEntry += "isread:" + flags.isRead() + ";";
		msgEntry += "isdel:" + (message.getDeletionDate() != null) + ";";
		MessageReceiver[] receivers = message.getReceivers();
		if(receivers != null)
		{
			String to = "";
			String cc = "";
			String bc = "";
			
			// bcc addresses are shown only to the sender or to that bcc receiver itself, compared
			// case-insensitively; roles other than 1 to 3 are dropped.
			boolean isSender = secSignID.equalsIgnoreCase(sender);
			for(MessageReceiver rec: receivers)
			{
				String address = rec.getSecSignId();
				switch(rec.getRole().intValue())
				{
					case 1: //to
						to += address + ", ";
						break;
					case 2://cc
						cc += address + ", ";
						break;
					case 3://bcc (only for the sender or the blind copy receiver itself)
						if(isSender || address.equalsIgnoreCase(secSignID))
							bc += address + ", ";
						break;
				}
			}
			msgEntry += "to:" + StringUtil.cutEnd(to, 2) + ";" + "cc" + ":"
					+ StringUtil.cutEnd(cc, 2) + ";" + "bcc" + ":" + StringUtil.cutEnd(bc, 2) + ";";
		}

		//avoid object with null pointer
		String msgSubject = message.getSubject();
		if (msgSubject==null) msgSubject="";
		msgEntry += "subject:" + StringUtil.escape(msgSubject) + ";";
		msgEntry += "date:" + message.getCreationDate().getTime() + ";";
		SdeDocument[] files = message.getDocuments();
		if(files != null)
		{
			String fileNames = "";
			String filenameIds = "";
			String filesizes = "";
			long size = 0L;
			// Same file list format as for drafts: trailing commas and a summed 'size'.
			for(SdeDocument file: files)
			{
				filenameIds += "201_" + file.getId() + ",";
				fileNames += StringUtil.escape(file.getName()) + ",";
				filesizes += file.getSize().longValue() + ",";
				size += file.getSize();
			}
			msgEntry += "filelist:" + filenameIds + ";";
			msgEntry += "filenamelist:" + fileNames + ";";
			msgEntry += "filesizelist:" + filesizes + ";";
			msgEntry += "size:" + size + ";";
		}
		return msgEntry;
	}


	private static String contactToString(ContactEntry contactEntry, UserCertificate[] softkeyCerts,
			UserCertificate[] unassignedCerts, boolean isInUserContact)
	{
		String contactEntryStr = "";
		// A null contact gives an empty string.
		if(contactEntry == null)
		{
			return contactEntryStr;
		}
		String firstname = contactEntry.getFirstName();
		String middlename = contactEntry.getMiddleName();
		String familyname = contactEntry.getFamilyName();
		String company = contactEntry.getCompany();
		String email = contactEntry.getEmail();
		String city = contactEntry.getCity();
		String statename = contactEntry.getStateName();
		String zipcode = contactEntry.getZipCode();
		String country = contactEntry.getCountry();
		String id = contactEntry.getSecSignId();

		contactEntryStr += "id:" + id + ";";
		contactEntryStr += "type:301;";
		contactEntryStr += "firstname:"
				+ ((firstname != null) ? StringUtil.escape(firstname) : "") + ";";
		contactEntryStr += "middlename:"
				+ ((middlename != null) ? StringUtil.escape(middlename) : "") + ";";
		contactEntryStr += "familyname:"
				+ ((familyname != null) ? StringUtil.escape(familyname) : "") + ";";
		contactEntryStr += "email:" + ((email != null) ? StringUtil.escape(email) : "") + ";";
		contactEntryStr += "company:" + ((company != null) ? StringUtil.escape(company) : "") + ";";
		contactEntryStr += "city:" + ((city != null) ? StringUtil.escape(city) : "") + ";";
		contactEntryStr += "statename:"
				+ ((statename != null) ? StringUtil.escape(statename) : "") + ";";
		contactEntryStr += "zipcode:"
				+ ((zipcode != null) ? StringUtil.escape(zipcode) : "") + ";";
		contactEntryStr += "country:"
				+ ((country != null) ? StringUtil.escape(country) : "") + ";";
		// The settings block is added only for the caller's own contact; other contacts show
		// profile fields only. A missing language is reported as 'en'.
		if(isInUserContact)
		{
			contactEntryStr += "email_verified:" + contactEntry.isEmailVerified() + ";";
			contactEntryStr += "firstname_visibility:" + contactEntry.isFirstNameVisible() + ";";
			contactEntryStr += "middlename_visibility:" + contactEntry.isMiddleNameVisible() + ";";
			contactEntryStr += "familyname_visibility:" + contactEntry.isFamilyNameVisible() + ";";
			contactEntryStr += "email_visibility:" + contactEntry.isEmailVisible() + ";";
			contactEntryStr += "company_visibility:" + contactEntry.isCompanyVisible() + ";";
			contactEntryStr += "city_visibility:" + contactEntry.isCityVisible() + ";";
			contactEntryStr += "statename_visibility:" + contactEntry.isStateNameVisible() + ";";
			contactEntryStr += "zipcode_visibility:" + contactEntry.isZipCodeVisible() + ";";
			contactEntryStr += "country_visibility:" + contactEntry.isCountryVisible() + ";";
			contactEntryStr += "msgrcv:" + contactEntry.isNotifyOnMessage() + ";";
			contactEntryStr += "shareinv:" + contactEntry.isNotifyOnShareInvitation() + ";";
			contactEntryStr += "writeshare:" + contactEntry.isNotifyOnWriteShare() + ";";
			contactEntryStr += "invaccepted:" + contactEntry.isNotifyOnInvitationAccepted() + ";";

			contactEntryStr += "showhelp:" + contactEntry.isShowHelp() + ";";
			contactEntryStr += "emptyfolderhelp:" + contactEntry.isShowEmptyFolderHelp() + ";";
			contactEntryStr += "contenthelp:" + contactEntry.isShowContentHelp() + ";";
			contactEntryStr += "mobilehelp:" + contactEntry.isShowMobileHelp() + ";";
			contactEntryStr += "ipadhelp:" + contactEntry.isShowIpadHelp() + ";";
			contactEntryStr += "iphonehelp:" + contactEntry.isShowIphoneHelp() + ";";

			contactEntryStr += "newsletter:" + contactEntry.isNewsletter() + ";";
			contactEntryStr += "language:" + ((contactEntry.getLanguage() != null) ? contactEntry.getLanguage() : "en")
					+ ";";
			contactEntryStr += "signuploads:" + contactEntry.isSignUploads() + ";";
			contactEntryStr += "storeorigdoc:" + contactEntry.isStoreOriginalDocument() + ";";

		}
		// Each softkey certificate adds its own 'ssudescr' field and each other certificate a
		// 'certdescr' field, so these keys can repeat.
		if(softkeyCerts != null)
		{
			String certDescr = "";
			for(UserCertificate cert: softkeyCerts)
			{
				certDescr = "Name=" + cert.getSubjectCommonName() + ", Issuer="
						+ cert.getIssuerCommonName() + ", Hash=" + cert.getHashCertificate()
						+ ", SN=" + cert.getSerialNumber();
				contactEntryStr += "ssudescr:" + StringUtil.escape(certDescr) + ";";
			}
		}
		if(unassignedCerts != null)
		{
			String certDescr = "";
			for(UserCertificate cert: unassignedCerts)
			{
				certDescr = "Name=" + cert.getSubjectCommonName() + ", Issuer="
						+ cert.getIssuerCommonName() + ", Hash=" + cert.getHashCertificate()
						+ ", SN=" + cert.getSerialNumber();
				contactEntryStr += "certdescr:" + StringUtil.escape(certDescr) + ";";
			}
		}
		return contactEntryStr;
	}





	/**
	 * Reads a single id or a comma list, with or without type prefixes, without removing
	 * duplicates.
	 */
	private static long[] parseIdParamList(BaseSession userData, RequestParams params, String key)
	{
		return parseIdParamList(userData, params, key, false);
	}





	private static long[] parseIdParamList(BaseSession userData, RequestParams params, String key,
			boolean singleParamList)
	{
		String paramList = null;
		// Both branches read the raw parameter value the same way.
		if(userData != null)
			paramList = getStringParam(params, key);
		else
			paramList = params.getParameter(key);
		if(paramList == null || paramList.isEmpty())
			return null;
		
		// A comma list goes to parseIdStrings; a single value has its prefix stripped, so '201_5'
		// gives [5]. A non-numeric single value is logged and yields [0], not null.
		if(paramList.indexOf(',') > -1)
		{
			return parseIdStrings(Arrays.asList(StringUtil.split(paramList, ',')), key, singleParamList);
		}
		else
		{
			long[] result = new long[1];
			try
			{
				int index = paramList.indexOf('_');
				if(index > -1)
				{
					paramList = paramList.substring(index + 1);
				}
				result[0] = Long.parseLong(paramList);
			}
			catch(Exception e)
			{
				Log.error(e, "Selected file has no numeric ID");
			}
			return result;
		}
	}





	/**
	 * Parses a list of strings and casts them to long. If boolean flag is set to true, it ensures that the list
	 * of strings contains of no double entries.
	 * 
	 * @param idStringList
	 *            A list of id strings that may or may not have a prefix.
	 * @param key
	 *            The name of the associated parameter key.
	 * @param singleParamList
	 *            If true, duplicate IDs in the list are skipped.
	 * @return The parsed IDs.
	 */
	private static long[] parseIdStrings(List<String> idStringList, String key,
			boolean singleParamList)
	{
		List<Long> longList = new ArrayList<>();
		for(String idStr: idStringList)
		{
			try
			{
				if(idStr == null || idStr.isEmpty())
					continue;
				// Each item is trimmed and its prefix up to the first '_' removed.
				String cleanIdStr = idStr.trim();
				int index = cleanIdStr.indexOf('_');
				if(index > -1)
				{
					cleanIdStr = cleanIdStr.substring(index + 1);
				}
				// Long.decode also accepts hex and octal forms: '0x10' gives 16 and '010' gives 8.
				// Items that fail are logged and skipped, so 'a,5' gives [5].
				Long id = Long.decode(cleanIdStr);
				// Checks boolean singleParamList and prevents duplicate entries
				if(singleParamList)
				{
					// With duplicates suppressed, '5,201_5' gives [5] since both strip to 5.
					if(longList.contains(id))
					{
						Log.debug("Skipped duplicate id for param '" + key + "'.");
						continue;
					}
					longList.add(id);
				}
				else
				{
					longList.add(id);
				}
			}
			catch(Exception e)
			{
				Log.error(e, "Selected file/message has no numeric ID");
			}
		}
		long[] result = new long[longList.size()];
		Arrays.setAll(result, i -> longList.get(i).intValue());
		return result;
	}





	/**
	 * Gets a parameter value as positive long.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the parameter key.
	 * @return If found and numeric returns the value of the parameter, {@code -1} otherwise.
	 */
	private static long getIdParam(RequestParams params, String key)
	{
		// The prefix up to the first '_' is removed: '202_17' gives 17 and '5' stays 5. Missing,
		// empty or non-numeric values give -1, which callers treat as not given by testing for >
		// 0.
		String value = getRawParam(params, key, true);
		if(value == null || value.isEmpty())
		{
			return -1;
		}
		try
		{
			return Long.parseLong(value);
		}
		catch(Exception e)
		{
			Log.error(e, "Couldnt parse id (" + key + "='" + value
					+ "') from http request header");
			return -1;
		}
	}

	/**
	 * Parses a list of ';' and ',' separated strings and adds them into a string vector.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the string list parameter key.
	 * @param toLowerCase
	 *            If {@code true} lowercases the string values.
	 * @return The list of parsed and trimmed strings.
	 */
	private static String[] parseIdParam(RequestParams params, String key, boolean toLowerCase)
	{
		String list = getStringParam(params, key);
		if(list == null || list.isEmpty())
		{
			return null;
		}
		// Splits on both ',' and ';': 'a;b, c' gives a, b and c.
		String[] parts = StringUtil.splitAny(list, new char[] { ',', ';' });

		Set<String> values = new HashSet<>();
		for(String id: parts)
		{
			String item = id.trim();
			if(item == null || item.isEmpty())
				continue;
			if(toLowerCase)
				item = item.toLowerCase();
			if(values.contains(item))
				Log.warn("List of receivers already contains SecSign ID '" + item
						+ "' as a receiver of message/files or folder access.");
			else
				values.add(item);
		}
		// The result comes from a HashSet, so its order is not the order in the request.
		String[] result = values.toArray(new String[0]);
		Log.debug("Got " + result.length + " receiver for param '" + key + "' from request header : " + Arrays.toString(result));
		return result;
	}

	/**
	 * Converts the search query into an array of search phrases for the keyword search. Text between single
	 * or double quotes will not be split into separate keywords. Finds words and quoted texts.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the search query param key.
	 * @return The array of search texts without '%' chars, longest first.
	 */
	private static String[] getKeywordParam(RequestParams params, String key)
	{
		String list = getStringParam(params, key);
		if(list == null || list.isEmpty())
		{
			return null;
		}
		List<String> listMatches = new ArrayList<>();
		// Tokens are either a run starting with a character other than a quote, up to whitespace,
		// or a quoted text up to the next quote of either kind; the quotes stay in the token. 'foo
		// "bar baz"' gives foo and "bar baz".
		Matcher m = Pattern.compile("([^\"']\\S*|[\"'].+?[\"'])\\s*").matcher(list);
		while(m.find())
		{
			String group = m.group(1);
			// '%' characters are removed, and a token that becomes empty is dropped.
			if(group.indexOf('%') > -1)
				group = group.replaceAll("%", "");
			if(!group.isEmpty())
				listMatches.add(group);
		}
		
		// Sorting longest first is stable, so keywords of equal length keep their order; the
		// example becomes "bar baz", foo.
		String[] result = listMatches.toArray(new String[0]);
		
		//long keywords are going first
		Arrays.sort(result, (s1,s2) -> 
		{
		    if (s1 != null && s2 != null) 
		    	return s2.length() - s1.length();
		    return 0;
	    });
		return result;
	}

	/**
	 * Gets a parameter value as an int.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the parameter key.
	 * @return If found and numeric returns the value of the parameter, {@code 0} otherwise.
	 */
	private static int getIntParam(RequestParams params, String key)
	{
		// No prefix stripping here, unlike getIdParam; missing or non-numeric gives 0.
		String value = getStringParam(params, key);
		if(null != value)
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch(NumberFormatException e)
			{
				Log.error(e, "The value for '" + key + "' is not numeric (" + value + ")");
			}
		}
		return 0;
	}

	/**
	 * Gets a parameter value as a long.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the parameter key.
	 * @return If found and numeric returns the value of the parameter, {@code 0} otherwise.
	 */
	private static long getLongParam(RequestParams params, String key)
	{
		// No prefix stripping here either; missing or non-numeric gives 0, which callers such as
		// checkInbox treat as not given.
		String value = getStringParam(params, key);
		if(null != value)
		{
			try
			{
				return Long.parseLong(value);
			}
			catch(NumberFormatException e)
			{
				Log.error(e, "The value for '" + key + "' is not numeric");
			}
		}
		return 0;
	}

	/**
	 * Gets a parameter value unchanged.
	 * 
	 * @param params
	 *            The request parameters.
	 * @param key
	 *            The name of the parameter key.
	 * @return If found returns the value of the parameter, {@code null} otherwise.
	 */
	private static String getStringParam(RequestParams params, String key)
	{
		return getRawParam(params, key, false);
	}

	// Gets a parameter value; if stripPrefix is set, the prefix up to the first '_' is removed.
	private static String getRawParam(RequestParams params, String key, boolean stripPrefix)
	{
		// Only up to the first '_' is removed: 'a_b_c' gives 'b_c'; without '_' indexOf returns -1
		// and the whole value is kept.
		String value = params.getParameter(key);
		if(stripPrefix && value != null)
		{
			return value.substring(value.indexOf('_') + 1);
		}
		return value;
	}
}
