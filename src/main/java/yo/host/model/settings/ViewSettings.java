package yo.host.model.settings;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.SystemContext;

/**
 * What the main screen shows: the page (the top page, with the panel, or the lower one) and
 * which top panels are visible ("header", "forecastPanel", "timeBar"; all by default).
 */
public class ViewSettings {
    static SharedPreferences preferences() {
        return SystemContext.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isTopPage() {
        return preferences().getBoolean("topPage", true);
    }

    public static void setTopPage(boolean topPage) {
        preferences().edit().putBoolean("topPage", topPage).apply();
    }

    public static boolean isVisible(String panel) {
        return preferences().getBoolean("visible." + panel, true);
    }
}
