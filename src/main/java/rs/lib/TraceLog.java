/*
 * Formats args into format with String.format and logs the result as "tag::message" through
 * DebugLog.logDebug.
 */
package rs.lib;

public class TraceLog {
    public static void logFormatted(String tag, String format, Object... args) {
        DebugLog.logDebug(tag + "::"+ String.format(format, args));
    }
}
