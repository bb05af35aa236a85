package yo.lib.ui.weather;

import yo.lib.model.weather.model.Weather;

/**
 * Picks a WeatherIcon number for weather: precipitation first, else the clouds; clear to mostly
 * cloudy skies have night forms.
 */
public class WeatherIconPicker {
    private static final String[] IDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast", "rain", "snow", "thunderstorm"};
    private static final int[] ICONS = {WeatherIcon.CLEAR, WeatherIcon.FAIR, WeatherIcon.PARTLY_CLOUDY, WeatherIcon.MOSTLY_CLOUDY,
            WeatherIcon.OVERCAST, WeatherIcon.RAIN, WeatherIcon.SNOW, WeatherIcon.THUNDERSTORM};

    public int pickForDayTime(Weather weather, boolean isNight) {
        String id = pickWeatherId(weather);
        return id == null ? WeatherIcon.UNSUPPORTED : convertForDayTime(id, isNight);
    }

    /**
     * The weather's precipitation or cloud id, null without weather.
     */
    public String pickWeatherId(Weather weather) {
        if (!weather.have) return null;
        String p = weather.sky.precipitation.getValue();
        return p != null ? p : weather.sky.clouds.getValue();
    }

    public int convertForDayTime(String id, boolean isNight) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return isNight && i < 4 ? ICONS[i] + 1 : ICONS[i];
        }
        return WeatherIcon.UNSUPPORTED;
    }
}
