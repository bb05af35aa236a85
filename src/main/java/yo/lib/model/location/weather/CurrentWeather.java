/*
 * Each successful load reaches read through a WeatherUpdater that polls the current-weather URL
 * every 30 minutes once setAutoUpdate(true) is called. read fills the shared weather, stamps its
 * update and expiry times and tells the location's listeners. presentationSafeExpirationAge is
 * read only inside read, so changing it affects later loads, not the weather already held.
 */
package yo.lib.model.location.weather;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;

/**
 * The observed weather of a location (its station report, "metar"), loaded from the server.
 */
public class CurrentWeather {
    /**
     * Two hours in milliseconds: 2 * 3,600,000 = 7,200,000.
     */
    public static final long EXPIRATION_AGE = 2 * 3600000L;
    /** Where showing older data is still safe: the notification. */
    public static final long SAFE_EXPIRATION_AGE = 6 * 3600000L;

    public static class Metar {
        private WeatherUpdater updater;

        public WeatherUpdater getAutoUpdater() {
            return updater;
        }
    }

    public final Weather weather = new Weather();
    public boolean presentationSafeExpirationAge;
    public final Metar metar = new Metar();
    private final Location location;

    CurrentWeather(final Location location) {
        this.location = location;
        metar.updater = new WeatherUpdater(new WeatherUpdater.Client() {
            @Override
            public String getUrl() {
                // Null while the location id is unresolved; the updater then stops without
                // scheduling another try until it is restarted.
                String id = location.getResolvedId();
                return id == null ? null : YoServer.currentWeatherUrl(id);
            }

            @Override
            public void onLoad(JSONObject json) {
                read(json);
            }
        }, 30 * 60000L);
    }

    public void setAutoUpdate(boolean value) {
        metar.updater.setEnabled(value);
    }

    /**
     * The server's weather form (Weather.readJson) plus "updateTime" (GMT, TimeUtil.parseTime).
     */
    void read(JSONObject json) {
        weather.readJson(json);
        // When parseTime yields no date, the load's own clock time is used.
        Date time = TimeUtil.parseTime(json.optString("updateTime", null));
        weather.updateTime = time != null ? time.getTime() : System.currentTimeMillis();
        // Example: an update at 10:00 GMT expires at 12:00, or at 16:00 with the safe age.
        weather.expirationTime = weather.updateTime + (presentationSafeExpirationAge ? SAFE_EXPIRATION_AGE : EXPIRATION_AGE);
        // Dispatched last so listeners see the complete weather with its times.
        location.onChange.dispatch(new Event("weather"));
    }
}
