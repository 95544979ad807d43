package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file uploaded with a request (a multipart/form-data part with a file name).
 */
public class UploadedFile {

    private final String fileName;

    private final byte[] bytes;

    public UploadedFile(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * The byte count of the content, e.g. 1024 for a 1 KiB file. The content must not be null, or
     * this throws.
     */
    public Long getSize() {
        return (long) bytes.length;
    }

    /**
     * @return the SHA-256 hash of the content.
     */
    public byte[] getContentHash() {
        // Every Java platform must provide SHA-256, so the catch is not expected to run. The hash
        // is computed again on each call.
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
