package yo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import yo.lib.model.location.Location;

/**
 * Remembers each app widget's kind (its provider id) and location id (the home location at first).
 */
public class HostWidgetStore {
	public static class WidgetInfo {
		public final int appWidgetId;
		public final int widgetType;
		public final String locationId;

		WidgetInfo(int appWidgetId, int widgetType, String locationId) {
			this.appWidgetId = appWidgetId;
			this.widgetType = widgetType;
			this.locationId = locationId;
		}
	}

	private final SharedPreferences preferences;

	public HostWidgetStore(Context context) {
		preferences = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
	}

	/**
	 * The stored entry of the widget; a new widget is stored with the kind and the home location.
	 */
	public WidgetInfo add(int appWidgetId, int widgetType) {
		if (!preferences.contains("location" + appWidgetId)) {
			preferences.edit().putInt("type" + appWidgetId, widgetType).putString("location" + appWidgetId, Location.ID_HOME).apply();
		}
		return new WidgetInfo(appWidgetId, preferences.getInt("type" + appWidgetId, widgetType), preferences.getString("location" + appWidgetId, null));
	}

	public void removeWidget(int appWidgetId) {
		preferences.edit().remove("type" + appWidgetId).remove("location" + appWidgetId).apply();
	}
}
