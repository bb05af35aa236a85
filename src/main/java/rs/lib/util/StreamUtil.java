/*
 * Closes a stream quietly: null is ignored and an IOException from close() is swallowed.
 */
package rs.lib.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
