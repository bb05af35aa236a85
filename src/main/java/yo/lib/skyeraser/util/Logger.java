/*
 * Writes verbose and error log lines under one shared Android tag, with the caller's tag prefixed
 * in brackets, all switched by the static enabled flag.
 */
package yo.lib.skyeraser.util;

import android.util.Log;

import java.util.Locale;

public class Logger {

    private static final String TAG = "SkyEraser";

    public static boolean enabled = true;

    public static void logVerbose(String tag, String message, Object... args) {
        if (enabled) {
            // Formatting uses Locale.US, so numbers print alike on every device;
            // logVerbose("FileUtils", "saveToFile: %s", "a.png") logs "[FileUtils]: saveToFile:
            // a.png". Nothing is formatted while disabled.
            Log.v(TAG, String.format("[%s]: ", tag) + String.format(Locale.US, message, args));
        }
    }

    public static void logError(String tag, String message, Object... args) {
        if (enabled) {
            Log.e(TAG, String.format("[%s]: ", tag) + String.format(Locale.US, message, args));
        }
    }
}
