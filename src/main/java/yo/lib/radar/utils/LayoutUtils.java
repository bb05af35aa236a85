/*
 * Converts dip to device pixels by screen density, rounded to nearest.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class LayoutUtils {

    public static int convertDipToPixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
