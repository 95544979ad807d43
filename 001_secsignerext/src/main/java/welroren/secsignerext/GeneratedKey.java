package welroren.secsignerext;

/**
 * A key made for a user: its name and its certificate.
 */
public class GeneratedKey {

    private final String keyName;

    private final byte[] certificate;

    public GeneratedKey(String keyName, byte[] certificate) {
        this.keyName = keyName;
        this.certificate = certificate;
    }
}
