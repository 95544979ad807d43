package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.secsignerext.*;

/**
 * Queries the certificate+OCSP data sets (table CertOcspResp) and finds their revocation times.
 */
public class CertOcspQuery extends BusinessLogic<CertOcspResp> {

    public CertOcspQuery(MailSender hub, BaseSession caller) {
        super(CertOcspResp.class);
    }

    /**
     * @return the data sets that match the criteria.
     */
    public List<CertOcspResp> query(CertOcspResp criteria, Connection con) throws SQLException {
        return findByPattern(criteria, con);
    }

    /**
     * Finds when the certificate of the data set was revoked: with {@code useCrl} in the CRLs of its
     * issuer; else in its OCSP response (its stored revocation time, else the stored data), or, when
     * that says nothing, in the CRLs.
     *
     * @param orgId the organization of the caller; the stored data sets belong to no organization
     * @throws ProcessingException when the revocation data cannot be read, or no CRL is stored
     *         where one is needed.
     */
    public static Revocation findRevocation(CertOcspResp certificate, String key, CrlDateLookup crlLookup, Long orgId, boolean useCrl, Connection con)
            throws ProcessingException {
        // With useCrl the OCSP data is not read at all, and the ProcessingException of a missing
        // CRL is not caught, so it reaches the caller.
        if (useCrl) return new Revocation(crlLookup.findRevocationDate(certificate, con));
        // A stored revocation time wins; the stored response is parsed only when that time is
        // absent.
        Date time = certificate.getOcspRevocationTime();
        try {
            // Revocation data that holds a CRL is not parsed as OCSP here; such a data set goes on
            // to the CRL lookup.
            if (time == null && certificate.getRevocationData() != null && !certificate.isCrlResponse()) {
                time = new OcspResponseBuilder(certificate.getRevocationData()).getRevocationTime(certificate.getCertSerialNumber());
            }
        } catch (java.text.ParseException | java.io.IOException e) {
            // Unreadable OCSP data aborts the lookup instead of falling back to the CRLs.
            throw new ProcessingException("Cannot read the OCSP response of " + key + ": " + e.getMessage(), e);
        }
        // Reached when the OCSP data gave no time, or when there was no OCSP data at all.
        if (time == null) {
            try {
                time = crlLookup.findRevocationDate(certificate, con);
            } catch (ProcessingException e) {
                // Without a CRL the time stays null, which the result reports as not revoked.
                Log.debug("No CRL for " + key + ": " + e.getMessage());
            }
        }
        // A null time means that no source reported a revocation.
        return new Revocation(time);
    }

    /**
     * The revocation of a certificate.
     */
    public static class Revocation {

        private final Date revocationTime;

        Revocation(Date revocationTime) {
            this.revocationTime = revocationTime;
        }

        /**
         * @return when the certificate was revoked, or null when it was not.
         */
        public Date getRevocationTime() {
            return revocationTime;
        }
    }
}
