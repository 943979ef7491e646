/* Stand-in for the tax base library's SitDateUtil: whether two date ranges overlap; a null start or end is open-ended. */
package kd.sit.sitbp.common.util;

import java.util.Date;

public final class SitDateUtil {
    private SitDateUtil() {
    }

    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return notAfter(start1, end2) && notAfter(start2, end1);
    }

    private static boolean notAfter(Date start, Date end) {
        return start == null || end == null || !start.after(end);
    }
}
