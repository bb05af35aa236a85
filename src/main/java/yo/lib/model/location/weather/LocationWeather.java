package yo.lib.model.location.weather;

import yo.lib.model.location.Location;

public class LocationWeather {
    public final CurrentWeather current;
    public final ForecastWeather forecast;

    public LocationWeather(Location location) {
        current = new CurrentWeather(location);
        forecast = new ForecastWeather(location);
    }

    /**
     * For a new location id: drops the old weather and, where auto-updating, loads again.
     */
    public void reload() {
        current.weather.clear();
        forecast.forecastPoints.clear();
        current.metar.getAutoUpdater().restart();
        forecast.getAutoUpdater().restart();
    }
}
