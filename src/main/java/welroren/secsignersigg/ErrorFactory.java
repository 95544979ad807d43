package welroren.secsignersigg;

import java.util.Locale;

/**
 * The error messages by number. The message catalogue is not part of this server: a message is
 * its number.
 */
public class ErrorFactory {

    /**
     * @return the bundle of the language's messages.
     */
    public static Locale getBundle(String language) {
        // A null language falls back to English.
        return Locale.forLanguageTag(language == null ? "en" : language);
    }

    public static String getMessage(Locale bundle, int number) {
        // The locale is not used; the text is the number alone.
        return String.valueOf(number);
    }

    public static ErrorMessage createMessage(Locale locale, int number) {
        return createMessage(locale, number, null);
    }

    /**
     * @return the page message of the number; its text is the number with the parameters.
     */
    public static ErrorMessage createMessage(Locale locale, int number, String[] params) {
        // Number 12 with {"a", "b"} gives "12: a, b". Null or empty parameters give "12".
        return new ErrorMessage(params == null || params.length == 0 ? String.valueOf(number) : number + ": " + String.join(", ", params));
    }
}
