/*
 * Keeps the unit system id in the "settings" preferences, with metric's id as the default, and
 * pushes each new choice to the UnitsManager.
 */
package yo.host.model.settings;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.SystemContext;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitsManager;

/**
 * The unit system values are shown in: "metric" (the default), "us", "uk" or "ru".
 */
public class UnitSettings {
    private static SharedPreferences preferences() {
        return SystemContext.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getUnitSystem() {
        return preferences().getString("unitSystem", UnitSystem.METRIC.getId());
    }

    /**
     * Host applies the stored id at start, and this setter also applies it at once, so displayed
     * units change without a restart.
     */
    public static void setUnitSystem(String id) {
        preferences().edit().putString("unitSystem", id).apply();
        UnitsManager.getInstance().setUnitSystem(UnitSystem.get(id));
    }
}
