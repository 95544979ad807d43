package welroren.secsignerext;

import java.util.Map;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Whitespace counts as content here: " " is not empty. isNullOrBlank treats it as empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null and any text are not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * @return the text without the first of the prefixes that it starts with.
     */
    public static String stripPrefixes(String text, String[] prefixes) {
        for (String prefix : prefixes) {
            // The first matching prefix in array order wins; e.g. {"a", "ab"} on "abc" gives "bc".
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
            // The search resumes after the inserted value, so a value containing its own key is
            // not replaced again. A later key can still match text inserted by an earlier one.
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
        // Only the form is checked, not the range: "+12" passes, "1.5" and "" fail, and a very
        // long number passes.
        return value != null && value.matches("[-+]?\\d+");
    }

    // --- portal requests and pattern pages ---

    /**
     * @return the parts of the text between the separators, empty parts included.
     */
    public static String[] split(String text, char separator) {
        // quote makes the separator literal, e.g. '.' or '|', and limit -1 keeps trailing empty
        // parts: "a,,b," gives 4 parts.
        return text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
    }

    /**
     * @return the parts of the text between the separators, empty parts included, trimmed when {@code trim}.
     */
    public static String[] split(String text, char separator, boolean trim) {
        String[] parts = split(text, separator);
        for (int i = 0; trim && i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    public static String join(java.util.List<String> parts, String separator) {
        return String.join(separator, parts);
    }

    /**
     * @return whether the text is {@code true} or {@code false} (in any case).
     */
    public static boolean isBoolean(String text) {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    /**
     * @return the Base64 text in the URL-safe alphabet, without padding.
     */
    public static String makeUrlSafe(String base64) {
        return base64.replace('+', '-').replace('/', '_').replace("=", "");
    }

    /**
     * @return the path with one leading slash, no doubled and no trailing slash.
     */
    public static String normalizePath(String path) {
        // "a//b/" gives "/a/b"; "" and null give "/" and "/null".
        String normalized = ("/" + path).replaceAll("/+", "/");
        return normalized.length() > 1 && normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * @return the value as a page shows it: an empty text for null, lists joined by ", ".
     */
    public static String toDisplayString(Object value) {
        if (value == null) return "";
        if (value instanceof java.util.Collection) {
            // Nested collections are joined the same way, and null elements show as empty text.
            return String.join(", ", ((java.util.Collection<?>) value).stream().map(StringUtil::toDisplayString).toList());
        }
        return String.valueOf(value);
    }

    /**
     * Replaces each placeholder (a key such as {@code %name%}) by its value, HTML-escaped.
     */
    public static void fillTemplate(StringBuilder text, Map<String, ?> values) {
        fillTemplate(text, values, true);
    }

    /**
     * Replaces each placeholder by its value, HTML-escaped when {@code escape}, else as it is (HTML).
     */
    public static void fillTemplate(StringBuilder text, Map<String, ?> values, boolean escape) {
        Map<String, Object> filled = new java.util.HashMap<>();
        // Null becomes "" before escaping, and each value is escaped once, before it is replaced
        // into the text.
        values.forEach((key, value) -> filled.put(key, value == null ? "" : escape ? escapeHtml(value) : value));
        replacePlaceholders(text, filled);
    }

    /**
     * @return the value as HTML text: '&amp;', '&lt;', '&gt;' and '"' escaped.
     */
    public static String escapeHtml(Object value) {
        // '&' must come first, or the '&' of the later entities would be escaped again.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @return the text with the suffix at its end, added when it is missing.
     */
    public static String appendIfMissing(String text, String suffix) {
        // A null text throws NullPointerException.
        return text.endsWith(suffix) ? text : text + suffix;
    }

    // ---- the portal's list records (SecSignIdPortalHandler) ----

    /**
     * Escapes a value of a {@code key:value;} record: '%', ':', ';', ',' and line breaks become
     * their %XX codes (as decodeURIComponent reads them).
     */
    public static String escape(String text) {
        if (text == null) return null;
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            // ';' becomes "%3B" and a line feed becomes "%0A"; '%' itself is escaped so that
            // decoding gives back the original text.
            if ("%:;,\r\n".indexOf(c) >= 0) escaped.append(String.format("%%%02X", (int) c));
            else escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Splits at any of the separators and keeps empty parts; "a;b:" with ";:" gives "a", "b" and
     * "".
     */
    public static String[] splitAny(String text, char[] separators) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (new String(separators).indexOf(text.charAt(i)) >= 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * @return the text without its last n characters (empty when it is shorter).
     */
    public static String cutEnd(String text, int n) {
        // cutEnd("abc", 1) gives "ab"; with n 0 the whole text comes back.
        return text.length() <= n ? "" : text.substring(0, text.length() - n);
    }

    /**
     * @return the text with each occurrence of the target replaced; null for null.
     */
    public static String replace(String text, String target, String replacement) {
        return text == null ? null : text.replace(target, replacement);
    }
}
