package com.alsadex.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Returns the calendar days from d2 to d1 in the time zone, negative when d1 comes first.
     * Throws NullPointerException on a null date.
     */
    public static int getDifference(final Date d1, final Date d2, final TimeZone timeZone) {
        return (int) (day(d1, timeZone) - day(d2, timeZone));
    }

    private static long day(final Date date, final TimeZone timeZone) {
        long time = date.getTime();
        return Math.floorDiv(time + timeZone.getOffset(time), DAY);
    }
}
