package yo.lib.model.weather.model;

import org.json.JSONObject;

import yo.lib.model.yodata.YoNumber;

/**
 * Weather at a place and time, in metric units (temperature °C, humidity %, pressure hPa, wind
 * m/s). have is false until data was read.
 */
public class Weather {
    public boolean have;
    public final Sky sky = new Sky();
    public final YoNumber temperature = new YoNumber();
    public final YoNumber humidity = new YoNumber();
    public final YoNumber pressure = new YoNumber();
    public final Wind wind = new Wind();
    /** GMT ms of the observation, 0 if unknown. */
    public long updateTime;
    /** GMT ms after which the data is too old to show, 0 for never. */
    public long expirationTime;

    public boolean isExpired() {
        return expirationTime != 0 && System.currentTimeMillis() > expirationTime;
    }

    /**
     * Reads the server's form: {"temperature", "humidity", "pressure", "clouds", "precipitation",
     * "description", "wind": {"speed", "gusts", "direction": degrees or "variable"}}; absent
     * fields stay empty.
     */
    public void readJson(JSONObject json) {
        clear();
        have = true;
        temperature.setValue((float) json.optDouble("temperature", Double.NaN));
        humidity.setValue((float) json.optDouble("humidity", Double.NaN));
        pressure.setValue((float) json.optDouble("pressure", Double.NaN));
        sky.clouds.setValue(json.optString("clouds", null));
        sky.precipitation.setValue(json.optString("precipitation", null));
        sky.description.setValue(json.optString("description", null));
        JSONObject w = json.optJSONObject("wind");
        if (w != null) {
            wind.speed.setValue((float) w.optDouble("speed", Double.NaN));
            wind.gustsSpeed.setValue((float) w.optDouble("gusts", Double.NaN));
            wind.direction.variable = "variable".equals(w.optString("direction"));
            wind.direction.setValue((float) w.optDouble("direction", Double.NaN));
        }
    }

    public void clear() {
        have = false;
        updateTime = 0;
        expirationTime = 0;
        temperature.setValue(Float.NaN);
        humidity.setValue(Float.NaN);
        pressure.setValue(Float.NaN);
        sky.clouds.setValue(null);
        sky.precipitation.setValue(null);
        sky.description.setValue(null);
        wind.speed.setValue(Float.NaN);
        wind.gustsSpeed.setValue(Float.NaN);
        wind.direction.setValue(Float.NaN);
        wind.direction.variable = false;
    }

    public void assign(Weather w) {
        have = w.have;
        updateTime = w.updateTime;
        expirationTime = w.expirationTime;
        temperature.assign(w.temperature);
        humidity.assign(w.humidity);
        pressure.assign(w.pressure);
        sky.clouds.setValue(w.sky.clouds.getValue());
        sky.precipitation.setValue(w.sky.precipitation.getValue());
        sky.description.setValue(w.sky.description.getValue());
        wind.speed.assign(w.wind.speed);
        wind.gustsSpeed.assign(w.wind.gustsSpeed);
        wind.direction.assign(w.wind.direction);
        wind.direction.variable = w.wind.direction.variable;
    }
}
