/* Stand-in for the tax base library's SITDateTimeUtils: year of a date and today without time. */
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SITDateTimeUtils {
    private SITDateTimeUtils() {
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getTodayDateWithoutTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
