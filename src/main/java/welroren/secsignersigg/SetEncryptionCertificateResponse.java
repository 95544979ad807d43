package welroren.secsignersigg;

/**
 * Response 2112 of the binary portal protocol: the status.
 */
public class SetEncryptionCertificateResponse extends PortalMessage {

    public SetEncryptionCertificateResponse(int status) {
        // Type 2112 answers request 2111; only the status follows.
        super(2112, 1);
        setStatusValue(status);
    }
}
