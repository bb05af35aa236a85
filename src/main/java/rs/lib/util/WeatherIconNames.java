package rs.lib.util;

import java.util.Locale;

public class WeatherIconNames {
    /**
     * The two-digit suffix of an icon number: 0 gives "00", so weather_icons_00.
     */
    public static String getIconSuffix(int icon) {
        return String.format(Locale.US, "%02d", icon);
    }
}
