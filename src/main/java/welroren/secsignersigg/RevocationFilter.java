package welroren.secsignersigg;

/**
 * The revocation state that a search for certificate+OCSP data sets asks for.
 */
public class RevocationFilter {

    /**
     * Null when the search asks for no particular OCSP status.
     */
    private final Long ocspCertStatus;

    private final boolean revokedInCrlOrOcsp;

    private final boolean revokedInCrl;

    private final boolean notListedInCrl;

    /**
     * @param ocspCertStatus the OCSP certificate status asked for (101: revoked in the CRL or the
     *        OCSP response), or null
     */
    public RevocationFilter(Long ocspCertStatus, boolean revokedInCrlOrOcsp, boolean revokedInCrl, boolean notListedInCrl) {
        this.ocspCertStatus = ocspCertStatus;
        this.revokedInCrlOrOcsp = revokedInCrlOrOcsp;
        this.revokedInCrl = revokedInCrl;
        this.notListedInCrl = notListedInCrl;
    }

    public Long getOcspCertStatus() {
        return ocspCertStatus;
    }

    public boolean isRevokedInCrlOrOcsp() {
        return revokedInCrlOrOcsp;
    }

    public boolean isRevokedInCrl() {
        return revokedInCrl;
    }

    public boolean isNotListedInCrl() {
        return notListedInCrl;
    }

    /**
     * @return whether the search asks for a revocation state; a plain OCSP certificate status is a column value.
     */
    public boolean hasRevocationCriteria() {
        // Only the three flags count here. For example, new RevocationFilter(101L, false, false,
        // false) gives false, and setting any one flag gives true.
        return revokedInCrlOrOcsp || revokedInCrl || notListedInCrl;
    }
}
