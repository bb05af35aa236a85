/*
 * Helpers that turn exceptions into stack trace text or class-plus-message summaries. The class
 * also has null-aware string equality and a power-of-two sample size.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    public static String stackTraceToString(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace, causes included, into the in-memory writer, and that
        // text is returned.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getStackTrace(Throwable e) {
        return stackTraceToString(e);
    }

    public static String describe(Throwable e) {
        return e.getClass().getName() + ": " + e.getMessage();
    }

    public static boolean equal(String a, String b) {
        // Two nulls are equal; a null string and a non-null string are not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return equal(a, b);
    }

    /**
     * The largest power of 2 not above ratio, at least 1: a valid BitmapFactory inSampleSize.
     */
    public static int getSampleSize(int ratio) {
        int size = 1;
        while (size * 2 <= ratio) {
            size *= 2;
        }
        return size;
    }
}
