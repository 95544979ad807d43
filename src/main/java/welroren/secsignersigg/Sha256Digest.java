/*
 * Wraps a JDK SHA-256 MessageDigest: callers feed data with update, in any number of calls, then
 * take the 32-byte hash with digest.
 */
package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 hash over the data given.
 */
public class Sha256Digest {

    private final MessageDigest digest;

    public Sha256Digest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    /**
     * Resets the digest, so the same object can hash new data afterwards.
     */
    public byte[] digest() {
        return digest.digest();
    }
}
