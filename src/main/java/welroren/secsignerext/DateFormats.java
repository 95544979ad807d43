package welroren.secsignerext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /**
     * @return the date and time in the language's medium style, or null for no date.
     */
    public static String format(Date date, Locale locale) {
        // A new formatter per call keeps this usable from several threads, since DateFormat is not
        // thread-safe.
        return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date);
    }
}
