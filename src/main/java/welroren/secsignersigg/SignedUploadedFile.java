package welroren.secsignersigg;

/**
 * An uploaded file that comes with a signature: the hash of the signature is stored as the
 * document's hash.
 */
public class SignedUploadedFile extends UploadedFile {

    private final byte[] signatureHash;

    public SignedUploadedFile(String fileName, byte[] bytes, byte[] signatureHash) {
        super(fileName, bytes);
        // The hash array is kept as given, not copied, so a caller must not change it afterwards.
        this.signatureHash = signatureHash;
    }

    public byte[] getSignatureHash() {
        return signatureHash;
    }
}
