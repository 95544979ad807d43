package welroren.secsignersigg;

/**
 * Response 1001 of the binary portal protocol: the status, encryptedShare.
 */
public class EncryptedShareResponse extends PortalMessage {

    public EncryptedShareResponse(int status, byte[] encryptedShare) {
        // Type 1001, version 1. The status comes first, then the encrypted share bytes.
        super(1001, 1);
        setStatusValue(status);
        add(encryptedShare);
    }
}
