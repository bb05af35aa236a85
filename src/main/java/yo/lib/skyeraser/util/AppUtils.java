/*
 * Small app-level helpers: a package-name check for the sample build and a debug preference
 * holding the last landscape.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtils {

    public static boolean isSampleApp(Context context) {
        String packageName = context.getPackageName();

        return packageName.equalsIgnoreCase("yo.skyeraser.sample");
    }

    public static void saveLastLandscape(Context context, String landscape) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sky_eraser_debug_preferences", Context.MODE_PRIVATE);

        // apply() writes to disk asynchronously and reports no failure to the caller.
        sharedPreferences.edit()
                .putString("last_landscape", landscape)
                .apply();
    }

}
