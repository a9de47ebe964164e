/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar, using the
 * JVM's default time zone and locale. Each method builds its own formatter or calendar on every
 * call, so nothing is shared between calls or threads.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * Formats the date with the pattern, e.g. "yyyy-MM-dd"; a null date gives null.
     */
    public static String date2str(Date date, String pattern) {
        // A pattern that SimpleDateFormat rejects throws IllegalArgumentException here; it is not
        // turned into null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses the text with the pattern; null or text that does not fit the pattern gives null.
     */
    public static Date string2date(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start of the text and ignores any trailing characters. In its
            // default lenient mode, an out-of-range day rolls over into the next month instead of
            // failing.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date moved by the given number of months (negative goes back), the time kept; a day past
     * the end of the target month becomes its last day (May 31 minus 3 months gives Feb 28/29). A
     * null date gives null.
     */
    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add clamps the day to the end of the target month, which gives the behaviour
        // described above.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * The end of the date's day (23:59:59, milliseconds dropped), so a range ending on that day
     * includes the whole day. A null date gives null.
     */
    public static Date formatEndDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the time of day is changed; year, month and day stay as they were in the default
        // time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
