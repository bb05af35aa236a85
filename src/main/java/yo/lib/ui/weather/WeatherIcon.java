package yo.lib.ui.weather;

/**
 * Weather icon numbers: offsets from R.drawable.weather18 (drawables weather18 ... weather29) and
 * the suffixes of weather_icons_NN.
 */
public class WeatherIcon {
    public static final int UNSUPPORTED = -1;
    public static final int CLEAR = 0, CLEAR_NIGHT = 1, FAIR = 2, FAIR_NIGHT = 3, PARTLY_CLOUDY = 4,
            PARTLY_CLOUDY_NIGHT = 5, MOSTLY_CLOUDY = 6, MOSTLY_CLOUDY_NIGHT = 7, OVERCAST = 8, RAIN = 9,
            SNOW = 10, THUNDERSTORM = 11;
}
