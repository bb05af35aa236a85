package yo.lib.model.server;

/**
 * The address of the location and weather server: the one place the app names it. It points at
 * this machine (the stand-in of stubs/java/yo/server); tests set it to the server they start.
 */
public class YoServer {
    public static String url = "http://127.0.0.1:8470";

    public static String locationInfoUrl(String id) {
        return url + "/location/info?id=" + id;
    }

    public static String currentWeatherUrl(String id) {
        return url + "/weather/current?location=" + id;
    }

    public static String forecastUrl(String id) {
        return url + "/weather/forecast?location=" + id;
    }
}
