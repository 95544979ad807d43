package welroren.secsignerext;

/**
 * Writes bytes as hex digits.
 */
public final class HexFormat {

    private HexFormat() {
    }

    /**
     * @return the lower-case hex digits, or "null" for null.
     */
    public static String toHexString(byte[] bytes) {
        // For example, {0x0A, 0xFF} gives "0aff"; null gives the text "null", like String.valueOf.
        return bytes == null ? "null" : java.util.HexFormat.of().formatHex(bytes);
    }
}
