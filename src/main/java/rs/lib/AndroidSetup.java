/*
 * Stores the display size that init reads and answers size queries from those static fields; until
 * init runs, every size getter returns 0. The screen width and height getters do not depend on
 * orientation: width is the shorter side and height the longer.
 */
package rs.lib;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Static facts about the device, read once from the application context.
 */
public class AndroidSetup {
    public static boolean hideHomeAsUp = false;
    /**
     * Set once when the class loads, from the running SDK level.
     */
    public static boolean legacyMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    private static int displayWidth;
    private static int displayHeight;

    public static void init(Context context) {
        // The values are fixed at this call, so a later rotation isn't seen until init runs again.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    public static int getScreenWidth() {
        return Math.min(displayWidth, displayHeight);
    }

    public static int getScreenHeight() {
        return Math.max(displayWidth, displayHeight);
    }

    /**
     * The longer side of the screen in pixels.
     */
    public static int getScreenSize() {
        return Math.max(displayWidth, displayHeight);
    }
}
