package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times as the device's clock does, in 12 or 24 hours. Dates are read by their UTC
 * fields (local dates, see TimeUtil).
 */
public class TimeSource {
    private boolean is24Hour;

    public TimeSource(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    /**
     * "15:05" or "3:05 PM"; with seconds "15:05:09"; without amPm the 12-hour form drops "PM".
     */
    public String format(Date date, boolean seconds, boolean amPm) {
        String pattern = (is24Hour ? "H:mm" : "h:mm") + (seconds ? ":ss" : "");
        String s = utc(pattern).format(date);
        return is24Hour || !amPm ? s : s + " " + formatAmPm(date);
    }

    public String formatHour(Date date) {
        return utc(is24Hour ? "H" : "h").format(date);
    }

    public String formatAmPm(Date date) {
        return utc("a").format(date);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
