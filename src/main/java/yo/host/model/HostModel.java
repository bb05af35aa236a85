/*
 * Holds the host's shared model parts: a location manager reading the "locations" preferences of
 * the given context, plus widget, weather icon and landscape stores. Each getter returns the same
 * instance every time.
 */
package yo.host.model;

import android.content.Context;

import yo.lib.model.location.LocationManager;
import yo.lib.ui.weather.WeatherIconPicker;

public class HostModel {
    /** The inspector may clip its text. */
    public static boolean clipInspector = false;
    private final LocationManager locationManager;
    private final WidgetModel widgetModel = new WidgetModel();
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private final LandscapeManager landscapeManager = new LandscapeManager();

    /**
     * Field initializers have already built the other three parts before this body runs. Only the
     * location manager needs the context.
     */
    public HostModel(Context context) {
        locationManager = new LocationManager(context);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public WidgetModel getWidgetModel() {
        return widgetModel;
    }

    public WeatherIconPicker getIconPicker() {
        return iconPicker;
    }

    public LandscapeManager getLandscapeManager() {
        return landscapeManager;
    }
}
