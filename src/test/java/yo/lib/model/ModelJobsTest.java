/*
 * Tests run location info, current weather, the forecast and the moment model through the Host
 * against a LocalServer that serves JSON files from a temporary folder. Before each test the
 * server is started, YoServer.url is pointed at it, and the location, current-weather and forecast
 * files for id 498817 are written into folders named after each kind. After each test the server
 * stops and the URL is set back. loadWeather builds a Location with a MomentModel, turns
 * auto-update on and waits for both loads. waitFor idles until a condition holds, then asserts it.
 */
package yo.lib.model;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeSource;
import rs.lib.time.TimeUtil;
import yo.host.Host;
import yo.host.HostEvent;
import yo.host.model.settings.UnitSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoLoadTask;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.server.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3's jobs through the Host the Application made, against the local server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {
    /**
     * The location has a timeZone of 3 hours, and later moment and sunrise checks rely on that
     * offset.
     */
    public static final String SPB = "{\"id\":\"498817\",\"name\":\"Saint Petersburg\",\"country\":\"Russia\",\"timeZone\":3,\"latitude\":59.9386,\"longitude\":30.3141}";
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalServer server;
    /**
     * This counts the model's onChange events in the retry test.
     */
    private int changes;

    @Before
    public void startServer() throws Exception {
        // The temporary folder is the server's root, so every file write() adds is served.
        server = new LocalServer(data.getRoot(), 0);
        YoServer.url = server.getUrl();
        write("locations", SPB);
        long now = System.currentTimeMillis();
        // updateTime is 600000 ms, ten minutes, before now.
        write("current", "{\"temperature\":21.5,\"humidity\":65,\"pressure\":1013,\"clouds\":\"partlyCloudy\",\"description\":\"Partly cloudy\","
                + "\"wind\":{\"speed\":5,\"gusts\":9,\"direction\":315},\"updateTime\":\"" + TimeUtil.serialize(new Date(now - 600000)) + "\"}");
        // There are two forecast points, three hours each. One began an hour ago with the
        // direction "variable" and covers now. The other starts in two hours with direction 90.
        write("forecast", "{\"points\":[" + point(now - 3600000, 10, "\"variable\"") + "," + point(now + 2 * 3600000, 14, "90") + "]}");
    }

    private static String point(long start, int t, String direction) {
        return "{\"start\":\"" + TimeUtil.serialize(new Date(start)) + "\",\"end\":\"" + TimeUtil.serialize(new Date(start + 3 * 3600000))
                + "\",\"temperature\":" + t + ",\"clouds\":\"overcast\",\"wind\":{\"speed\":3,\"direction\":" + direction + "}}";
    }

    private void write(String folder, String json) throws Exception {
        File dir = new File(data.getRoot(), folder);
        dir.mkdirs();
        // Each kind's file is named after the location id.
        Files.write(new File(dir, "498817.json").toPath(), json.getBytes("UTF-8"));
    }

    @After
    public void stopServer() {
        server.stop();
        YoServer.url = "http://127.0.0.1:8470";
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        yo.TestAssets.idleUntil(condition);
        // The condition is asserted after idling, so if idleUntil gives up, the test fails here.
        assertTrue(condition.call());
    }

    private MomentModel loadWeather() throws Exception {
        Location location = new Location(Host.getInstance().getModel().getLocationManager(), "test");
        location.setLocationId("498817");
        final MomentModel model = new MomentModel(location, "test");
        location.weather.current.setAutoUpdate(true);
        location.weather.forecast.setAutoUpdate(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return model.weather.have && model.location.weather.forecast.forecastPoints.size() == 2;
            }
        });
        return model;
    }

    @Test
    public void locationInfoLoadsByIdAndAnUnknownIdEndsInAnError() throws Exception {
        // The app's start selects the home location and loads its info.
        Host.getInstance().getModel().getLocationManager().setHomeId("498817");
        // The home id is set before initialize, so startup loads that location's info.
        Host.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LocationInfoCollection.geti().get("498817") != null;
            }
        });
        final HostEvent[] event = new HostEvent[1];
        Host.getInstance().getAppState().onLocationChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                event[0] = (HostEvent) e;
            }
        });
        // event[0] is read right after this call, so the listener must have fired by the time
        // selectLocation returns.
        Host.getInstance().getAppState().selectLocation("498817", new Moment());
        assertEquals("498817", event[0].locationId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LocationInfoCollection.geti().get("498817") != null;
            }
        });
        LocationInfo info = LocationInfoCollection.geti().get("498817");
        assertEquals("Saint Petersburg", info.getName());
        assertEquals(3f, info.getTimeZone(), 0);
        assertEquals(59.9386, info.getEarthPosition().latitude, 1e-9);

        // No file exists for id "1", so the load ends in an error mentioning 404 and nothing is
        // stored under that id.
        final LocationInfoLoadTask task = new LocationInfoLoadTask("1");
        task.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task.isFinished();
            }
        });
        assertTrue(task.getError().getMessage().contains("404"));
        assertNull(LocationInfoCollection.geti().get("1"));
    }

    @Test
    public void weatherLoadsIntoLocationAndMomentModelAfterTheServerFailedOnce() throws Exception {
        // A server is started and stopped only to get a URL where nothing answers, so the first
        // load fails.
        LocalServer dead = new LocalServer(data.getRoot(), 0);
        String url = dead.getUrl();
        dead.stop();
        YoServer.url = url;
        Location location = new Location(Host.getInstance().getModel().getLocationManager(), "test");
        location.setLocationId("498817");
        final MomentModel model = new MomentModel(location, "test");
        // After the failure, a retry is scheduled on the main looper 60000 ms later. The wait
        // lasts until such a task is queued.
        location.weather.current.metar.getAutoUpdater().setServerRetryIntervals(new long[]{60000});
        location.weather.current.setAutoUpdate(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
            }
        });
        assertFalse(model.weather.have);

        YoServer.url = server.getUrl();
        // The URL switches to the live server before the clock advances 60 s, so the retry
        // succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        model.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                changes++;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return model.weather.have;
            }
        });
        assertEquals(21.5f, model.weather.temperature.getValue(), 0);
        assertEquals(21.5f, location.weather.current.weather.temperature.getValue(), 0);
        assertTrue(changes > 0);
    }

    @Test
    public void aMomentIsLiveOrALocalDayOrTimeInTheLocationsZoneWithNightFromTheSun() throws Exception {
        // The location info is read straight from JSON, without the server.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(SPB));
        Location location = new Location(Host.getInstance().getModel().getLocationManager(), "test");
        location.setLocationId("498817");
        MomentModel model = new MomentModel(location, "test");
        Moment moment = model.moment;
        assertTrue(moment.isLive());
        assertEquals(3f, moment.getTimeZone(), 0);
        // Live local time is UTC plus 3 hours, within one second.
        assertEquals(System.currentTimeMillis() + 3 * 3600000, moment.getLocalTimeMs(), 1000);

        // A local time of 03:00 in zone +3 applies as 00:00 UTC. That is before sunrise, so it is
        // night, and the season is winter.
        moment.setLocalTime(TimeUtil.parseTime("2024-12-21T03:00:00"));
        moment.apply();
        assertEquals(TimeUtil.parseTime("2024-12-21T00:00:00").getTime(), moment.getTimeMs());
        assertTrue(model.isNight());
        assertEquals("winter", model.day.getSeasonId());

        // Setting a local day puts the moment at local noon, with the day part "day".
        moment.setLocalDay(TimeUtil.parseDate("2024-06-21"));
        moment.apply();
        assertEquals("day", moment.getDayPart());
        assertEquals("2024-06-21T12:00:00.000", TimeUtil.serialize(moment.getLocalTime()));
        assertFalse(model.isNight());
        SystemContext.getInstance().setTimeSource(new TimeSource(true));
        // The patterns allow a few minutes of slack in the computed sunrise and sunset.
        assertTrue(MomentModelUtil.formatSunrise(model).matches("3:3[3-7]"));
        assertTrue(MomentModelUtil.formatSunset(model).matches("22:2[4-8]"));

        // Going back to live clears the day part.
        moment.setLive();
        moment.apply();
        assertTrue(moment.isLive());
        assertNull(moment.getDayPart());
    }

    @Test
    public void weatherIsFormattedInTheUnitSystemTheSettingsName() throws Exception {
        MomentModel model = loadWeather();
        Weather w = model.weather;
        // 21.5 rounds to 22. "5-9" is speed and gusts, and 315 degrees reads NW. Feels-like and
        // dew point are derived from the served values.
        assertEquals("22\u00b0", WeatherUtil.formatTemperature(w, false));
        assertEquals("+22\u00b0C", WeatherUtil.formatTemperature(w, true, true));
        assertEquals("5-9 m/s", WeatherUtil.formatWindSpeed(w));
        assertEquals("NW", WeatherUtil.formatWindDirection(w));
        assertEquals("65%", WeatherUtil.formatHumidity(w));
        assertEquals("1013 hPa", WeatherUtil.formatPressure(w));
        assertEquals("19\u00b0", WeatherUtil.formatFeelsLike(w));
        assertEquals("15\u00b0", WeatherUtil.formatDewPoint(w));
        assertEquals("Partly cloudy", WeatherUtil.formatDescription(w));
        SystemContext.getInstance().setTimeSource(new TimeSource(true));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(w.updateTime);
        assertEquals(String.format("%d:%02d", c.get(c.HOUR_OF_DAY), c.get(c.MINUTE)), WeatherUtil.formatUpdateTime(w));

        // In "us" units, 21.5 °C is 70.7 °F (shown as 71), 5 and 9 m/s are 11.2 and 20.1 mph, and
        // 1013 hPa is 29.91 inHg.
        UnitSettings.setUnitSystem("us");
        assertEquals("71\u00b0F", WeatherUtil.formatTemperature(w, true));
        assertEquals("11-20 mph", WeatherUtil.formatWindSpeed(w));
        assertEquals("29.91 inHg", WeatherUtil.formatPressure(w));
        // The point that started an hour ago covers now, so its "variable" direction is formatted.
        Weather past = model.location.weather.forecast.findWeatherForGmt(new Date());
        assertEquals("Variable", WeatherUtil.formatWindDirection(past));
    }
}
