package welroren.secsignerext;

import java.security.PrivateKey;

/**
 * A key made for a user: its name, its certificate (DER) and, unless an outside CA (D-Trust CSM)
 * keeps it, its private key.
 */
public class GeneratedKey {

    private final String keyName;

    /**
     * The array is stored and returned as given, not copied.
     */
    private final byte[] certificate;

    private final PrivateKey privateKey;

    public GeneratedKey(String keyName, byte[] certificate) {
        // No private key, because the outside CA keeps it, so getPrivateKey returns null.
        this(keyName, certificate, null);
    }

    public GeneratedKey(String keyName, byte[] certificate, PrivateKey privateKey) {
        this.keyName = keyName;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
