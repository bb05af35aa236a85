/*
 * Base for renderers that fill a notification builder from the weather of the held
 * NotificationModel. It offers a tint chosen from sky state and night, a wind text, and a small
 * icon named after the rounded temperature. Subclasses implement apply.
 */
package yo.host.notification;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import rs.lib.SystemContext;
import rs.lib.locale.LocaleManager;
import rs.lib.unit.Converter;
import rs.lib.unit.UnitNames;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitsManager;
import rs.lib.util.StringUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

public abstract class NotificationRenderer {
    protected NotificationModel model;

    public NotificationRenderer(NotificationModel model) {
        this.model = model;
    }

    /**
     * Returns a 24-bit RGB value with no alpha, which callers add. Mostly cloudy is checked first,
     * then overcast, then every other sky, each with its own night variant.
     */
    protected int pickColor(MomentModel momentModel) {
        int circleColor;
        Weather weather = momentModel.weather;
        if (StringUtil.isEqual(weather.sky.clouds.getValue(), "mostlyCloudy")) {
            circleColor = 0x4b7d94;
            if (momentModel.isNight()) circleColor = 0x31444a;
        } else if (weather.sky.isOvercast()) {
            circleColor = 0x9aa2a5;
            if (momentModel.isNight()) circleColor = 0x3b4143;
        } else {
            circleColor = 0x017ebc;
            if (momentModel.isNight()) circleColor = 0x222f55;
        }

        return circleColor;
    }

    protected String formatWind(Weather weather) {
        Wind wind = weather.wind;
        float windSpeed = wind.speed.getValue();
        // A NaN speed yields null, so callers leave out the wind line.
        if (Float.isNaN(windSpeed)) return null;
        windSpeed = Math.abs(windSpeed);
        String windInfo = UnitsManager.getInstance().formatValue("wind_speed", windSpeed, false);
        float gustSpeed = wind.gustsSpeed.getValue();
        // Example: speed 5 with gusts 8 gives "5-8" followed by the unit abbreviation. Gusts of
        // 5.005 differ by less than 0.01, so only "5" is shown.
        if (!Float.isNaN(gustSpeed) && Math.abs(Math.abs(windSpeed) - Math.abs(gustSpeed)) > 0.01)
            windInfo += "-" + UnitsManager.getInstance().formatValue("wind_speed", Math.abs(gustSpeed), false);
        windInfo += " " + UnitNames.abbreviate(UnitsManager.getInstance().getUnitSystem().getUnit("wind_speed"));

        // A variable direction replaces the direction text; a NaN direction adds nothing.
        if (wind.direction.variable) {
            windInfo += " " + LocaleManager.get("Variable");
        } else {
            float windDirection = wind.direction.getValue();
            if (!Float.isNaN(windDirection)) {
                windInfo += " (" + WeatherUtil.formatWindDirection(windDirection, true, false) + ")";
            }
        }

        return windInfo;
    }

    public abstract void apply(NotificationCompat.Builder b);

    public int getIconId() {
        Context c = SystemContext.getInstance().getContext();
        String iconName = getTemperatureIconName();
        // getIdentifier returns 0 when no drawable has that name.
        return c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
    }

    protected String getTemperatureIconName() {
        Weather weather = model.getMomentModel().weather;
        String iconName = null;
        float temperature = weather.temperature.getValue();
        // Model values are metric; the icon shows the temperature in the user's unit.
        String currentUnit = UnitSystem.METRIC.getUnit("temperature");
        String targetUnit = UnitsManager.getInstance().getUnitSystem().getUnit("temperature");
        float t = Converter.getInstance().convert(targetUnit, currentUnit, temperature);
        // Expired weather is forced to NaN, which selects the transparent icon.
        if(weather.isExpired()) t = Float.NaN;
        if (!Float.isNaN(t)) {
            int rounded;
            // Values are clamped to -60..130 before rounding. Examples: 25.4 gives "t25", -3.6
            // rounds to -4 and gives "t_4", -0.4 rounds to 0 and gives "t0", 140 gives "t130" and
            // -75 gives "t_60".
            if (t >=0)
                rounded = t > 130 ? 130 : Math.round(t);
            else
                rounded = t < -60 ? -60 : Math.round(t);
            iconName = rounded >= 0 ? "t" + Integer.toString(rounded) : "t_"+Integer.toString(Math.abs(rounded)) ;
        }
        else iconName = "ic_yowindow_transparent";
        return iconName;
    }
}
