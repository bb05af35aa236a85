package yo.lib.model.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Resolves location ids; keeps the home location's id (a setting, null until chosen).
 */
public class LocationManager {
    private final SharedPreferences preferences;

    public LocationManager(Context context) {
        preferences = context.getSharedPreferences("locations", Context.MODE_PRIVATE);
    }

    /**
     * Location.ID_HOME gives the home id; other ids are normalized.
     */
    public String resolveId(String id) {
        return Location.ID_HOME.equals(id) ? getHomeId() : LocationUtil.normalizeId(id);
    }

    public String getHomeId() {
        return preferences.getString("homeId", null);
    }

    public void setHomeId(String id) {
        preferences.edit().putString("homeId", LocationUtil.normalizeId(id)).apply();
    }

    public void dispose() {
    }
}
