package welroren.secsignersigg;

import java.util.Date;
import java.util.concurrent.TimeUnit;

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
        return fromInterval(days);
    }

    /**
     * @return the date the days from now.
     */
    public static Date fromInterval(int days) {
        return fromInterval(new Date(), days);
    }

    /**
     * @return the date the days after the start.
     */
    public static Date fromInterval(Date start, int days) {
        // Each day counts as 86,400,000 ms, not a calendar day: 2 days adds 172,800,000 ms, and -1
        // goes back 86,400,000 ms.
        return new Date(start.getTime() + TimeUnit.DAYS.toMillis(days));
    }
}
