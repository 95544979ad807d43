/*
 * Encodes bytes as URL-safe Base64 with '-' and '_' and no trailing '=' padding, returned either
 * as bytes or as a String.
 */
package welroren.secsignerext;

import java.util.Base64;

/**
 * Base64url without padding (RFC 4648 section 5).
 */
public final class Base64Url {

    private Base64Url() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encode(data);
    }

    public static String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
