/*
 * Switches an activity between fullscreen and normal display across Android versions. KitKat and
 * newer use sticky immersive system UI flags on the root view; Jelly Bean up to KitKat uses system
 * UI flags; older versions set or clear window flags. The useImmersiveMode argument adds hiding of
 * the navigation bar wherever system UI flags are used.
 */
package yo.lib.skyeraser.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FullscreenHelper {

    public static void setFullscreen(Activity activity, ViewGroup rootView, boolean fullscreen, boolean useImmersiveMode) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setImmersiveFlags(rootView, fullscreen, useImmersiveMode);
        } else {
            // Below Jelly Bean these flags stay zero, since window flags do the work there and the
            // view call below is skipped.
            int flags = 0;

            if (fullscreen) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    activity.getWindow().setFlags(flag, flag);
                } else {
                    flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    if (useImmersiveMode) {
                        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }

            // On Jelly Bean when leaving fullscreen, flags is zero, so this clears any earlier
            // system UI flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.setSystemUiVisibility(flags);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setImmersiveFlags(ViewGroup rootView, boolean fullscreen, boolean useImmersiveMode) {
        int flags = 0;

        if (fullscreen) {
            // Sticky immersive keeps the bars hidden and lets a swipe reveal them only briefly;
            // the layout flag lets content lay out under the status bar.
            flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

            if (useImmersiveMode) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        // With fullscreen false the flags are zero, which restores the normal system bars.
        rootView.setSystemUiVisibility(flags);
    }

}
