package welroren.secsignersigg;

import java.util.HexFormat;

/**
 * Digest helpers.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    /**
     * @return the bytes in lower-case hex.
     */
    public static String toHex(byte[] bytes) {
        // Two lower-case digits per byte with no separator: {0x0A, 0xFF} gives "0aff".
        return HexFormat.of().formatHex(bytes);
    }
}
