/*
 * A WeatherUpdater refreshes the forecast every 3 hours and hands each response to read. read
 * builds a new sorted, linked list of points and only then swaps it into forecastPoints and fires
 * a "weather" event. The lookups scan forecastPoints for the interval holding a GMT time, and
 * findTemperatureForGmt blends that point's temperature toward the following point's along the
 * next link.
 */
package yo.lib.model.location.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import rs.lib.event.Event;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;

/**
 * The forecast of a location as points in ascending start order, loaded from the server.
 */
public class ForecastWeather {
    /**
     * 24 hours (86,400,000 ms), counted from the forecast's updateTime, not from each point's
     * start.
     */
    public static final long EXPIRATION_AGE = 24 * 3600000L;
    public final ArrayList<WeatherPoint> forecastPoints = new ArrayList<WeatherPoint>();
    private final Location location;
    private final WeatherUpdater updater;

    ForecastWeather(final Location location) {
        this.location = location;
        // Loads every 3 hours; a failed load waits on the updater's retry intervals instead.
        updater = new WeatherUpdater(new WeatherUpdater.Client() {
            @Override
            public String getUrl() {
                String id = location.getResolvedId();
                return id == null ? null : YoServer.forecastUrl(id);
            }

            @Override
            public void onLoad(JSONObject json) throws JSONException {
                read(json);
            }
        }, 3 * 3600000L);
    }

    public WeatherUpdater getAutoUpdater() {
        return updater;
    }

    public void setAutoUpdate(boolean value) {
        updater.setEnabled(value);
    }

    /**
     * The index of the point whose [start, end) holds the GMT time, -1 if none.
     */
    public int findForecastPointIndexForGmt(Date gmt) {
        long t = gmt.getTime();
        // Linear scan; the first matching point wins. Intervals are half-open, so with [12:00,
        // 15:00) and [15:00, 18:00), 15:00 falls in the second. A time in a gap or outside all
        // points gives -1.
        for (int i = 0; i < forecastPoints.size(); i++) {
            WeatherPoint p = forecastPoints.get(i);
            if (p.getStart().getTime() <= t && t < p.getEnd().getTime()) return i;
        }
        return -1;
    }

    public WeatherPoint findForecastPointForGmt(Date gmt) {
        int i = findForecastPointIndexForGmt(gmt);
        return i == -1 ? null : forecastPoints.get(i);
    }

    public Weather findWeatherForGmt(Date gmt) {
        WeatherPoint p = findForecastPointForGmt(gmt);
        return p == null ? null : p.getWeather();
    }

    /**
     * The temperature at the GMT time, moved toward the next point's by the part of the point's
     * interval gone by; NaN without a point.
     */
    public float findTemperatureForGmt(Date gmt) {
        WeatherPoint p = findForecastPointForGmt(gmt);
        if (p == null) return Float.NaN;
        float t = p.getWeather().temperature.getValue();
        // The last point has no next, so its temperature is held flat to its end.
        if (p.next == null) return t;
        // Fraction of the interval elapsed, in [0, 1) because start <= t < end rules out a zero
        // span. Example: point 12:00 to 15:00 at 10°, next at 16°, time 13:00 gives mu = 1/3 and
        // 12°. A NaN next temperature gives NaN.
        float mu = (gmt.getTime() - p.getStart().getTime()) / (float) (p.getEnd().getTime() - p.getStart().getTime());
        return t + (p.next.getWeather().temperature.getValue() - t) * mu;
    }

    /**
     * {"updateTime", "points": [{"start", "end" (GMT, TimeUtil.parseTime), the weather form of
     * Weather.readJson}]}.
     */
    void read(JSONObject json) throws JSONException {
        Date update = TimeUtil.parseTime(json.optString("updateTime", null));
        long updateTime = update != null ? update.getTime() : System.currentTimeMillis();
        // A missing "points" array throws, the updater treats it as a failed load, and
        // forecastPoints keeps its old contents.
        JSONArray a = json.getJSONArray("points");
        // Points are built apart from forecastPoints so any exception midway leaves the shown
        // forecast untouched.
        ArrayList<WeatherPoint> points = new ArrayList<WeatherPoint>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Date start = TimeUtil.parseTime(o.getString("start"));
            Date end = TimeUtil.parseTime(o.getString("end"));
            // One point with an unreadable time fails the whole load.
            if (start == null || end == null) throw new JSONException("bad point time: " + o);
            WeatherPoint p = new WeatherPoint(start, end);
            p.getWeather().readJson(o);
            p.getWeather().updateTime = updateTime;
            // Every point shares the same update time and expiry.
            p.getWeather().expirationTime = updateTime + EXPIRATION_AGE;
            points.add(p);
        }
        // Server order is not relied on: sorting by start keeps the next links in time order. The
        // sort is stable, so equal starts keep their input order.
        Collections.sort(points, new Comparator<WeatherPoint>() {
            @Override
            public int compare(WeatherPoint a, WeatherPoint b) {
                return a.getStart().compareTo(b.getStart());
            }
        });
        // Stops one short, leaving the last point's next null.
        for (int i = 0; i + 1 < points.size(); i++) {
            points.get(i).next = points.get(i + 1);
        }
        // Replaced in place: the final list object stays the same for anyone holding it.
        forecastPoints.clear();
        forecastPoints.addAll(points);
        location.onChange.dispatch(new Event("weather"));
    }
}
