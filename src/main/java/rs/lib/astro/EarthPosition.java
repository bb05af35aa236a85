package rs.lib.astro;

/**
 * A place on Earth in degrees: latitude north positive, longitude east positive.
 */
public class EarthPosition {
    public final double latitude;
    public final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
