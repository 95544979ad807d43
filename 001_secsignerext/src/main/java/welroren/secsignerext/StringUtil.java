package welroren.secsignerext;

/**
 * Helpers for strings.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isBlank(String value) {
        return isNullOrBlank(value);
    }

    /**
     * @return whether the value is a whole number (digits with an optional sign).
     */
    public static boolean isNumber(String value) {
        return value != null && value.matches("[-+]?\\d+");
    }
}
