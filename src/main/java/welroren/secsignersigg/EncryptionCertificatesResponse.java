package welroren.secsignersigg;

/**
 * Response 2110 of the binary portal protocol: the status, secSignIds, certificates.
 */
public class EncryptionCertificatesResponse extends PortalMessage {

    public EncryptionCertificatesResponse(int status, String[] secSignIds, byte[][] certificates) {
        // Type 2110, version 1. The ID array and then the certificate array follow the status.
        super(2110, 1);
        setStatusValue(status);
        add(secSignIds);
        add(certificates);
    }
}
