package yo.lib.model.weather;

import java.util.Date;
import java.util.TimeZone;

import rs.lib.SystemContext;
import rs.lib.locale.LocaleManager;
import rs.lib.unit.UnitNames;
import rs.lib.unit.UnitsManager;
import yo.lib.model.weather.model.Weather;

/**
 * Weather as text in the chosen unit system. Weather that is missing or expired gives "?" for the
 * temperature and "" for the rest.
 */
public class WeatherUtil {
    private static final String[] DIRECTIONS = {"North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest"};
    private static final String[] SHORT_DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private static boolean known(Weather w, float v) {
        return w.have && !w.isExpired() && !Float.isNaN(v);
    }

    public static String formatTemperature(Weather w, boolean withUnit) {
        return formatTemperature(w, withUnit, false);
    }

    /**
     * "21°", with the unit "21°C"; plusSign puts "+" before values above zero.
     */
    public static String formatTemperature(Weather w, boolean withUnit, boolean plusSign) {
        if (!known(w, w.temperature.getValue())) return "?";
        return formatDegrees(w.temperature.getValue(), withUnit, plusSign);
    }

    private static String formatDegrees(float t, boolean withUnit, boolean plusSign) {
        String s = UnitsManager.getInstance().formatValue("temperature", t, withUnit);
        if (!withUnit) s += "\u00b0";
        return plusSign && !s.startsWith("-") && !s.startsWith("0") ? "+" + s : s;
    }

    /**
     * "5 m/s", with gusts "5-9 m/s".
     */
    public static String formatWindSpeed(Weather w) {
        float speed = w.wind.speed.getValue(), gusts = w.wind.gustsSpeed.getValue();
        if (!known(w, speed)) return "";
        UnitsManager units = UnitsManager.getInstance();
        String s = units.formatValue("wind_speed", Math.abs(speed), false);
        if (!Float.isNaN(gusts) && Math.abs(Math.abs(gusts) - Math.abs(speed)) > 0.01) {
            s += "-" + units.formatValue("wind_speed", Math.abs(gusts), false);
        }
        return s + " " + UnitNames.abbreviate(units.getUnitSystem().getUnit("wind_speed"));
    }

    /**
     * "Variable", or the compass direction the wind blows from ("NW").
     */
    public static String formatWindDirection(Weather w) {
        if (w.have && !w.isExpired() && w.wind.direction.variable) return LocaleManager.translate("Variable");
        if (!known(w, w.wind.direction.getValue())) return "";
        return formatWindDirection(w.wind.direction.getValue(), true, false);
    }

    /**
     * The nearest of eight compass points to the degrees: short "NW" or long "Northwest";
     * withDegrees appends the degrees ("NW 315°").
     */
    public static String formatWindDirection(float degrees, boolean shortForm, boolean withDegrees) {
        int i = Math.round(((degrees % 360 + 360) % 360) / 45) % 8;
        String s = shortForm ? SHORT_DIRECTIONS[i] : LocaleManager.translate(DIRECTIONS[i]);
        return withDegrees ? s + " " + Math.round(degrees) + "\u00b0" : s;
    }

    public static String formatDescription(Weather w) {
        String d = w.sky.description.getValue();
        return w.have && !w.isExpired() && d != null ? SkyDescriptionLocale.get(d) : "";
    }

    /**
     * The apparent temperature from temperature, humidity and wind (Steadman's formula, as
     * weather services publish it).
     */
    public static String formatFeelsLike(Weather w) {
        float t = w.temperature.getValue(), rh = w.humidity.getValue(), v = w.wind.speed.getValue();
        if (!known(w, t + rh + v)) return "";
        double e = rh / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
        return formatDegrees((float) (t + 0.33 * e - 0.70 * v - 4.00), false, false);
    }

    public static String formatHumidity(Weather w) {
        float h = w.humidity.getValue();
        return known(w, h) ? Math.round(h) + "%" : "";
    }

    public static String formatPressure(Weather w) {
        float p = w.pressure.getValue();
        return known(w, p) ? UnitsManager.getInstance().formatValue("pressure", p, true) : "";
    }

    /**
     * From temperature and humidity by the Magnus formula.
     */
    public static String formatDewPoint(Weather w) {
        float t = w.temperature.getValue(), rh = w.humidity.getValue();
        if (!known(w, t + rh) || rh <= 0) return "";
        double g = Math.log(rh / 100) + 17.62 * t / (243.12 + t);
        return formatDegrees((float) (243.12 * g / (17.62 - g)), false, false);
    }

    /**
     * The observation time on the device's clock.
     */
    public static String formatUpdateTime(Weather w) {
        if (!w.have || w.updateTime == 0) return "";
        Date local = new Date(w.updateTime + TimeZone.getDefault().getOffset(w.updateTime));
        return SystemContext.getInstance().getTimeSource().format(local, false, true);
    }
}
