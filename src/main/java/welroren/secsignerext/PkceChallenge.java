package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 hash (the S256 transform of PKCE, also the checksum of files and documents): the data
 * is added with {@code update}, {@link #digest()} ends the computation and gives the hash, which
 * later calls of {@link #digest()} give again.
 */
public class PkceChallenge implements DigestTarget {

    private final MessageDigest sha256;

    private byte[] hash;

    public PkceChallenge() {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        // After digest() has run, more data is refused instead of starting a new hash.
        if (hash != null) throw new IllegalStateException("The hash is already computed");
        sha256.update(data, offset, length);
    }

    /**
     * Adds the data of the stream up to its end; the stream stays open.
     */
    public void update(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        // Ends at the end of the stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) update(buffer, 0, n);
    }

    /**
     * @return the hash over the data added.
     */
    public byte[] digest() {
        // The first call ends the MessageDigest, so its result must be kept for later calls.
        if (hash == null) hash = sha256.digest();
        // A copy is returned so callers cannot change the kept hash.
        return hash.clone();
    }

    /**
     * Adds the data and ends the computation.
     *
     * @return the hash.
     */
    public byte[] digest(byte[] data) {
        update(data);
        return digest();
    }
}
