package welroren.secsignersigg;

import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return the time that many days from now (before now for a negative number).
     */
    public static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }
}
