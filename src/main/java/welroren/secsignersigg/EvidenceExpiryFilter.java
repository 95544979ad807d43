package welroren.secsignersigg;

import java.util.Date;

import welroren.dave.bo.CertOcspResp;
import welroren.secsignerext.*;

/**
 * Restricts a search for certificate+OCSP data sets to those whose evidence (the cryptographic
 * algorithms of the certificate and its timestamp, or of the OCSP response and its timestamp)
 * expires in an interval.
 */
public final class EvidenceExpiryFilter {

    private EvidenceExpiryFilter() {
    }

    /**
     * @param begin the start of the interval, or null for none
     * @param end the end of the interval, or null for none
     */
    public static void apply(CertOcspResp criteria, Date begin, Date end, boolean refersToCert, boolean refersToOcsp) throws ScheduleException {
        // With both flags set, each column gets its own criterion. With neither set, the criteria
        // stay unchanged.
        if (refersToCert) restrict(criteria, "certEvidenceExpire", begin, end);
        if (refersToOcsp) restrict(criteria, "ocspEvidenceExpire", begin, end);
    }

    private static void restrict(CertOcspResp criteria, String column, Date begin, Date end) throws ScheduleException {
        // Both bounds give one criterion with both dates, and only an end gives one with the end.
        // Otherwise the begin date is used, which is null when neither bound is set.
        if (begin != null && end != null) criteria.addCriterion(column, 10, begin, end);
        else if (end != null) criteria.addCriterion(column, 9, end);
        else criteria.addCriterion(column, 7, begin);
    }
}
