package welroren.secsignerext;

/**
 * Gives the sign units the attribute certificates of a signing certificate.
 */
public interface AttributeCertProvider {
    /**
     * Failures to get the certificates surface as SignUnitException.
     */
    AttributeCertificate[] getAttributeCertsFor(Certificate cert) throws SignUnitException;
}
