package welroren.secsignerext;

import java.util.Base64;

/**
 * Encoding helpers.
 */
public final class CodecUtil {

    private CodecUtil() {
    }

    /**
     * @return the bytes of the Base64 text, or null for null.
     */
    public static byte[] decodeBase64(String text) {
        // The basic decoder rejects line breaks and non-Base64 characters with
        // IllegalArgumentException.
        return text == null ? null : Base64.getDecoder().decode(text);
    }
}
