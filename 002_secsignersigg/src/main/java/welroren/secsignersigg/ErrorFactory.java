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
        return Locale.forLanguageTag(language == null ? "en" : language);
    }

    public static String getMessage(Locale bundle, int number) {
        return String.valueOf(number);
    }
}
