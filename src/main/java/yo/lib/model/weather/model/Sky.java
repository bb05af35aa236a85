package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoString;

/**
 * clouds: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast"; precipitation: "rain",
 * "snow", "thunderstorm" or null; description: the text shown.
 */
public class Sky {
    public final YoString clouds = new YoString();
    public final YoString precipitation = new YoString();
    public final YoString description = new YoString();

    public boolean isOvercast() {
        return "overcast".equals(clouds.getValue());
    }
}
