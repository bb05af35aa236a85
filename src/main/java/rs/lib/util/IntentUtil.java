/*
 * Tells whether any activity can handle an intent, using the package manager.
 */
package rs.lib.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtil {
    public static boolean isResolvable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
