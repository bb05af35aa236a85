/*
 * Holds one process-wide instance with a context. getInstance returns null until initialize runs,
 * and each call to initialize replaces the instance.
 */
package rs.lib.bitmap;

import android.content.Context;

public class BitmapManager {
    private static BitmapManager instance;
    private Context context;

    public static BitmapManager getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        instance = new BitmapManager();
        instance.context = context;
    }

    public Context getContext() {
        return context;
    }
}
