package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * The forecast weather of a GMT interval [start, end); next is the following point, or null.
 */
public class WeatherPoint {
    private final Date start;
    private final Date end;
    private final Weather weather = new Weather();
    WeatherPoint next;

    WeatherPoint(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Weather getWeather() {
        return weather;
    }

    public WeatherPoint getNext() {
        return next;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
