/*
 * Reads the display's pixel width and height from the context's resources, as {width, height}.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public static int[] getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
