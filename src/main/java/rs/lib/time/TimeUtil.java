package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A "local" date here is a Date whose UTC fields show the wall clock of a location (GMT time +
 * the location's time zone); day and hour helpers therefore work in UTC.
 */
public class TimeUtil {
    public static final long DAY_MS = 86400000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * "HH:mm:ss" of the date, in the default time zone.
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
    }

    public static TimeSource createTimeSource(Context context) {
        return new TimeSource(DateFormat.is24HourFormat(context));
    }

    private static SimpleDateFormat utcFormat(String pattern, Locale locale) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(UTC);
        return f;
    }

    /**
     * "yyyy-MM-dd" of the date's UTC fields; null gives null.
     */
    public static String formatDate(Date date) {
        return date == null ? null : utcFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : utcFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Reads formatDate's text; null or unreadable text gives null.
     */
    public static Date parseDate(String s) {
        return parse(s, "yyyy-MM-dd");
    }

    /**
     * Reads serialize's text, with or without milliseconds; null or unreadable text gives null.
     */
    public static Date parseTime(String s) {
        Date d = parse(s, "yyyy-MM-dd'T'HH:mm:ss.SSS");
        return d != null ? d : parse(s, "yyyy-MM-dd'T'HH:mm:ss");
    }

    private static Date parse(String s, String pattern) {
        if (s == null) return null;
        SimpleDateFormat f = utcFormat(pattern, Locale.US);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date to the millisecond, as parseTime reads it back.
     */
    public static String serialize(Date date) {
        return date == null ? null : utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * Whole days from b's day to a's day: 0 on the same day, 1 when a is on the next day.
     */
    public static int compareDays(Date a, Date b) {
        return (int) (Math.floor(a.getTime() / (double) DAY_MS) - Math.floor(b.getTime() / (double) DAY_MS));
    }

    public static long getDayStartMs(Date date) {
        return (long) Math.floor(date.getTime() / (double) DAY_MS) * DAY_MS;
    }

    public static Date copy(Date date) {
        return new Date(date.getTime());
    }

    public static void trimToDay(Date date) {
        date.setTime(getDayStartMs(date));
    }

    /**
     * The GMT time of a local date in a zone of timeZone hours.
     */
    public static Date localToGmt(Date local, float timeZone) {
        return new Date(local.getTime() - (long) (timeZone * 3600000f));
    }

    public static Date getLocalNow(float timeZone) {
        return new Date(System.currentTimeMillis() + (long) (timeZone * 3600000f));
    }

    public static boolean isWeekend(Date date) {
        Calendar c = Calendar.getInstance(UTC);
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /**
     * Hours since the start of the date's day, with minutes as a fraction: 13:30 gives 13.5.
     */
    public static float getHours(Date date) {
        return (date.getTime() - getDayStartMs(date)) / 3600000f;
    }

    /**
     * Keeps the day, sets the time of day to hours; 24 gives the next day's 00:00.
     */
    public static void setHours(Date date, float hours) {
        date.setTime(getDayStartMs(date) + Math.round(hours * 3600000.0));
    }
}
