package welroren.secsignersigg;

import java.util.Base64;

/**
 * Base64 of the portal part.
 */
public class Base64Util {

    /**
     * @param lineBreaks whether lines end after 76 characters (MIME).
     */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        // The MIME encoder breaks lines after every 76 characters with CR LF; the plain encoder
        // writes one line.
        return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
    }

    /**
     * @return the URL-safe Base64 of the data, without padding.
     */
    public static String encodeUrlSafe(byte[] data) {
        // Uses "-" and "_" instead of "+" and "/" and drops trailing "=". For example, 4 bytes
        // give 6 characters instead of 8.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
