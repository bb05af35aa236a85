package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * "HH:mm:ss" of the date, in the default time zone.
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
    }

    public static TimeSource createTimeSource(Context context) {
        return new TimeSource(DateFormat.is24HourFormat(context));
    }
}
