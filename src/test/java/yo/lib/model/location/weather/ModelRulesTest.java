/*
 * Checks, under Robolectric, the model rules that sit at edges: time parsing and day boundaries,
 * Moment's local and GMT conversion, forecast interval lookups, unit conversion and rounding, sun
 * position, and how missing or expired weather is formatted and turned into icons. Each test
 * builds its own objects and asserts boundary cases one after another, so a failure points at the
 * first broken rule. Times are written as text and parsed through the t helper, and the forecast
 * test takes its Location from the host model's location manager.
 */
package yo.lib.model.location.weather;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import rs.lib.astro.EarthPosition;
import rs.lib.astro.SunCalc;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.Converter;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitsManager;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;

import static org.junit.Assert.*;

/**
 * The rules the model's jobs rest on, at their edges.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Parses with TimeUtil.parseTime, which the first test shows gives null for text it can't
     * read, so a mistyped literal here would only surface later as a failing lookup.
     */
    private static Date t(String s) {
        return TimeUtil.parseTime(s);
    }

    @Test
    public void timesRoundTripAndDaysSplitAtLocalMidnight() {
        // A time whose millisecond part is not zero must survive serialize followed by parseTime
        // unchanged, so serialize has to keep milliseconds.
        Date d = new Date(1718971199999L);
        assertEquals(d, TimeUtil.parseTime(TimeUtil.serialize(d)));
        assertNull(TimeUtil.parseTime(null));
        assertNull(TimeUtil.parseTime("noon"));
        // February 30 does not exist, so parseDate must give null rather than roll over into
        // March.
        assertNull(TimeUtil.parseDate("2024-02-30"));
        // One millisecond before midnight and midnight itself are on different days, and the
        // earlier day compares as -1.
        assertEquals(-1, TimeUtil.compareDays(t("2024-01-01T23:59:59.999"), t("2024-01-02T00:00:00")));
        // Date(-1) is one millisecond before the epoch; its day start rounds down to the day
        // before (-DAY_MS), not toward zero.
        assertEquals(-TimeUtil.DAY_MS, TimeUtil.getDayStartMs(new Date(-1)));

        // With zone -5, local 22:00 on one day is GMT 03:00 on the next: 22 + 5 = 27 hours wraps
        // the date.
        Moment m = new Moment();
        m.setTimeZone(-5);
        m.setLocalTime(t("2024-01-01T22:00:00"));
        assertEquals(t("2024-01-02T03:00:00").getTime(), m.getTimeMs());
        // Changing the zone afterwards keeps the local time, not the GMT instant, as the next
        // assert shows.
        m.setTimeZone(3);
        assertEquals("2024-01-01T22:00:00.000", TimeUtil.serialize(m.getLocalTime()));
        // The fractional hour becomes minutes: 6.5 gives 06:30 on the same local date.
        m.setLocalRealHour(6.5f);
        assertEquals("2024-01-01T06:30:00.000", TimeUtil.serialize(m.getLocalTime()));
    }

    @Test
    public void forecastLookupsUseHalfOpenIntervalsInStartOrder() throws Exception {
        // A forecast is only reachable through a Location, which needs the host model's location
        // manager.
        ForecastWeather f = new Location(Host.getInstance().getModel().getLocationManager(), "f").weather.forecast;
        // The points come out of start order (03:00 first) and leave a gap from 06:00 to 09:00;
        // the lookups below expect index 0 for 00:00, so read has to sort them by start.
        f.read(new JSONObject("{\"points\":["
                + "{\"start\":\"2024-01-01T03:00:00\",\"end\":\"2024-01-01T06:00:00\",\"temperature\":14},"
                + "{\"start\":\"2024-01-01T00:00:00\",\"end\":\"2024-01-01T03:00:00\",\"temperature\":10},"
                + "{\"start\":\"2024-01-01T09:00:00\",\"end\":\"2024-01-01T12:00:00\",\"temperature\":0}]}"));
        assertEquals(0, f.findForecastPointIndexForGmt(t("2024-01-01T00:00:00")));
        // 03:00 ends the first point and starts the second; intervals are half-open, so it belongs
        // to index 1.
        assertEquals(1, f.findForecastPointIndexForGmt(t("2024-01-01T03:00:00")));
        // Before the first start and exactly at the last end (12:00) there is no point, so -1.
        assertEquals(-1, f.findForecastPointIndexForGmt(t("2023-12-31T23:59:59")));
        assertEquals(-1, f.findForecastPointIndexForGmt(t("2024-01-01T12:00:00")));
        // 07:00 falls in the gap: no weather, and NaN rather than 0 for the temperature.
        assertNull(f.findWeatherForGmt(t("2024-01-01T07:00:00")));
        assertTrue(Float.isNaN(f.findTemperatureForGmt(t("2024-01-01T07:00:00"))));
        // 01:30 is halfway through the first point, so the temperature moves toward the next
        // point's value: 10 + (14 - 10) * 0.5 = 12.
        assertEquals(12f, f.findTemperatureForGmt(t("2024-01-01T01:30:00")), 1e-4);
        // The last point has no next point, so its own 0 is kept; zero is a real value here, not a
        // missing one.
        assertEquals(0f, f.findTemperatureForGmt(t("2024-01-01T10:30:00")), 1e-4);
        // After sorting, getNext links each point to the one now after it.
        assertSame(f.forecastPoints.get(1), f.forecastPoints.get(0).getNext());
    }

    @Test
    public void unitsConvertBothWaysAndRoundHalfUp() {
        Converter c = Converter.getInstance();
        // As these cases show, the value is in the second unit and the result in the first: 212 in
        // f gives 100 in c, 1013.25 mb gives 29.92 inhg.
        assertEquals(-40f, c.convert("f", "c", -40), 1e-4);
        assertEquals(100f, c.convert("c", "f", 212), 1e-4);
        assertEquals(100f, c.convert("kph", "mph", 62.1371f), 1e-3);
        assertEquals(29.92f, c.convert("inhg", "mb", 1013.25f), 1e-2);
        UnitsManager units = UnitsManager.getInstance();
        // -3.6 rounds to the nearest whole, -4; -0.4 rounds to zero and must show as 0, with no
        // minus sign.
        assertEquals("-4", units.formatValue("temperature", -3.6f, false));
        assertEquals("0", units.formatValue("temperature", -0.4f, false));
        // An unknown system id falls back to metric instead of failing.
        assertEquals("metric", UnitSystem.get("none").getId());
    }

    @Test
    public void sunIsHighAtEquinoxNoonOnTheEquatorAndPolarNightHasNoSunrise() {
        SunCalc sun = new SunCalc();
        // On the equator at longitude 0, this time of the equinox puts the sun within 1.5 degrees
        // of straight overhead.
        sun.setTime(t("2024-03-20T12:07:00"));
        assertEquals(90, Math.toDegrees(sun.getSunPosition(new EarthPosition(0, 0)).altitude), 1.5);
        // Twelve hours earlier the same point is in night, so the altitude is below zero.
        sun.setTime(t("2024-03-20T00:07:00"));
        assertTrue(sun.getSunPosition(new EarthPosition(0, 0)).altitude < 0);
        sun.setTime(t("2024-12-21T12:00:00"));
        // At latitude 78.2 on the winter solstice the sun stays down, so there is no sunrise to
        // find and the result is null.
        assertNull(sun.findSunTime(new EarthPosition(78.2, 15.6), true));
        // On the equator sunrise is about six hours before noon: the found time plus 6 hours must
        // be within 20 minutes of 12:00.
        assertEquals(t("2024-12-21T12:00:00").getTime(), sun.findSunTime(new EarthPosition(0, 0), true).getTime() + 6 * 3600000, 20 * 60000);
    }

    @Test
    public void missingOrExpiredWeatherShowsNoValuesAndIconsFollowTheSky() throws Exception {
        // A fresh Weather has no values: temperature formats as "?", wind as empty text, and the
        // icon is UNSUPPORTED.
        Weather w = new Weather();
        assertEquals("?", WeatherUtil.formatTemperature(w, false));
        assertEquals("", WeatherUtil.formatWindSpeed(w));
        WeatherIconPicker picker = new WeatherIconPicker();
        assertEquals(WeatherIcon.UNSUPPORTED, picker.pickForDayTime(w, false));

        // Gusts only a hair above the speed still give a plain "5 m/s".
        w.readJson(new JSONObject("{\"temperature\":1,\"clouds\":\"clear\",\"wind\":{\"speed\":5,\"gusts\":5.001,\"direction\":337.4}}"));
        assertEquals("5 m/s", WeatherUtil.formatWindSpeed(w));
        // 337.4 degrees, just under the 337.5 boundary of an eight-point compass, reads NW; 350
        // reads N.
        assertEquals("NW", WeatherUtil.formatWindDirection(w));
        assertEquals("N", WeatherUtil.formatWindDirection(350, true, false));
        // With the flag true, a clear sky picks the night icon.
        assertEquals(WeatherIcon.CLEAR_NIGHT, picker.pickForDayTime(w, true));
        // Precipitation outranks clouds: snow on a clear sky gives the SNOW icon.
        w.sky.precipitation.setValue("snow");
        assertEquals(WeatherIcon.SNOW, picker.pickForDayTime(w, true));
        // An expiration time in the past makes the weather count as missing again, so the
        // formatters fall back to "?" and empty text.
        w.expirationTime = System.currentTimeMillis() - 1;
        assertEquals("?", WeatherUtil.formatTemperature(w, true));
        assertEquals("", WeatherUtil.formatWindDirection(w));
    }
}
