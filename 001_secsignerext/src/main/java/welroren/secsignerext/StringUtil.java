package welroren.secsignerext;

import java.util.Map;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * @return the text without the first of the prefixes that it starts with.
     */
    public static String stripPrefixes(String text, String[] prefixes) {
        for (String prefix : prefixes) {
            if (text != null && text.startsWith(prefix)) return text.substring(prefix.length());
        }
        return text;
    }

    /**
     * Replaces each key of the map (a placeholder such as {@code %name%}) by its value, an empty text for null.
     */
    public static void replacePlaceholders(StringBuilder text, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            for (int i = text.indexOf(entry.getKey()); i >= 0; i = text.indexOf(entry.getKey(), i + value.length())) {
                text.replace(i, i + entry.getKey().length(), value);
            }
        }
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

    /**
     * @return the text with the suffix at its end, added when it is missing.
     */
    public static String appendIfMissing(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }
}
