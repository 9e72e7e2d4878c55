package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formatters sharing one static Calendar, so the methods that use it are synchronized.
 */
public final class DateTimeFormat {

    /** Pads a single-digit value with a leading zero, leaving values of 10 or greater unchanged. */
    private static String padTwo(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /** Formats a timestamp into a zero-padded hour:minute string. */
    public static final synchronized String formatTime(long time) {
        Calendar c = DateTimeFormat.calendar;
        // The shared calendar's Date is reused for the new time, then set back into the calendar.
        Date date = c.getTime();
        date.setTime(time);
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(padTwo(c.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(padTwo(c.get(Calendar.MINUTE)));
        return sb.toString();
    }

    /** Checks whether two timestamps fall on the same calendar day by comparing their day start times. */
    public static final synchronized boolean sameDay(long time1, long time2) {
        if (startOfDay(time1) == startOfDay(time2)) {
            return true;
        }
        return false;
    }

    /** Formats a timestamp into a date string, optionally prefixed with the year, using month and day labels. */
    public static final synchronized String formatDate(long time, boolean showYear) {
        Calendar c = DateTimeFormat.calendar;
        Date date = c.getTime();
        date.setTime(time);
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // MONTH is zero-based, matching a monthNames index of 0 to 11.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String yearString = "";
        if (showYear){
            yearString = year + LocalizedStrings.getString("DATE_DELIMITER");
        }
        return yearString + LocalizedStrings.monthNames[month] + LocalizedStrings.getString("DATE_DELIMITER") + day;
    }

    /** Formats a timestamp value as a short date string without the year. */
    public static final String formatDateShort(long time) {
        return formatDate(time, false);
    }

    /** Formats a timestamp into a zero-padded hh:mm string for the local time. */
    public static final synchronized String formatClock(long seconds) {
        Calendar c = DateTimeFormat.calendar;
        Date date = c.getTime();
        date.setTime(seconds);
        c.setTime(date);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        c.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(padTwo(hours));
        sb.append(":");
        sb.append(padTwo(minutes));
        return sb.toString();
    }

    /** Returns the localized weekday name for a given timestamp. */
    public static final synchronized String weekdayName(long time) {
        Calendar c = DateTimeFormat.calendar;
        Date date = c.getTime();
        date.setTime(time);
        c.setTime(date);
        // DAY_OF_WEEK runs 1 to 7, giving weekdayNames indices 0 to 6.
        return LocalizedStrings.weekdayNames[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** Formats a timestamp into a date-time string with optional weekday and year prefixes, delegating date and time parts to formatDate and formatClock. */
    public static final String formatDateTime(long time, boolean showDateWeek, boolean showYear) {
        StringBuffer sb = new StringBuffer();
        sb.append(formatDate(time, showYear));
        sb.append(" ");
        if (showDateWeek){
            sb.append(weekdayName(time));
            sb.append(" ");
        }
        sb.append(formatClock(time));
        return sb.toString();
    }

    /** Formats a date and time without year and weekday, using the shorter, readable pattern. */
    public static final String formatDateTimeNoDay(long time) {
        return formatDateTime(time, false, false);
    }

    /** Floors a timestamp (milliseconds) to the nearest hour. */
    public static final long floorToHour(long time) {
        // Floors on the UTC hour: 5,400,000 becomes 3,600,000.
        return time - (time % 3600000);
    }

    /** Moves a timestamp to the next 30-minute mark by flooring it to the half hour and adding 30 minutes. */
    public static final long ceilToHalfHour(long time) {
        long t = time;
        // A time already on a mark still moves forward: 1,800,000 becomes 3,600,000.
        return (t - (t % 1800000)) + 1800000;
    }

    /** Computes the start timestamp for the local day that contains the given time. */
    public static final long startOfDay(long time) {
        // Uses the raw offset, read once at class load, so daylight saving is ignored. With offset
        // 3,600,000, 23:30 UTC maps to the start of the next local day.
        time += zoneOffset;
        return time - (time % 86400000) - zoneOffset;
    }

    /** Checks whether two timestamps fall in the same minute. */
    public static final boolean sameMinute(long time1, long time2) {
        if ((time1 / 60000) == (time2 / 60000)) {
            return true;
        }
        return false;
    }

    public static Calendar calendar = Calendar.getInstance();
    public static int zoneOffset = java.util.TimeZone.getDefault().getRawOffset();
}
