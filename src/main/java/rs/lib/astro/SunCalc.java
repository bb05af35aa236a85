package rs.lib.astro;

import java.util.Date;

/**
 * The sun's position and its rise and set times for a place and a GMT time, from the published
 * low-precision formulas of the sun's ecliptic coordinates (about a minute of accuracy).
 */
public class SunCalc {
    public static class SunPosition {
        /** Radians above the horizon; below 0 the sun is down. */
        public double altitude;
        public double azimuth;
    }

    private static final double RAD = Math.PI / 180;
    private static final double DAY_MS = 86400000.0, J1970 = 2440588, J2000 = 2451545, J0 = 0.0009;
    private static final double E = RAD * 23.4397;
    private long time;
    private final SunPosition position = new SunPosition();

    public void setTime(Date gmt) {
        time = gmt.getTime();
    }

    public SunPosition getSunPosition(EarthPosition p) {
        double lw = RAD * -p.longitude, phi = RAD * p.latitude, d = toDays(time);
        double l = eclipticLongitude(solarMeanAnomaly(d));
        double dec = declination(l), ra = Math.atan2(Math.sin(l) * Math.cos(E), Math.cos(l));
        double h = RAD * (280.16 + 360.9856235 * d) - lw - ra;
        position.altitude = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
        position.azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
        return position;
    }

    /**
     * Sunrise (rise true) or sunset around the solar noon nearest the time set; null when the
     * sun stays up or down all day.
     */
    public Date findSunTime(EarthPosition p, boolean rise) {
        double lw = RAD * -p.longitude, phi = RAD * p.latitude, d = toDays(time);
        double n = Math.round(d - J0 - lw / (2 * Math.PI));
        double ds = J0 + lw / (2 * Math.PI) + n;
        double m = solarMeanAnomaly(ds), l = eclipticLongitude(m), dec = declination(l);
        double noon = transit(ds, m, l);
        double cosH = (Math.sin(-0.833 * RAD) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec));
        if (cosH < -1 || cosH > 1) return null;
        double set = transit(J0 + (Math.acos(cosH) + lw) / (2 * Math.PI) + n, m, l);
        double j = rise ? noon - (set - noon) : set;
        return new Date(Math.round((j + 0.5 - J1970) * DAY_MS));
    }

    private static double toDays(long ms) {
        return ms / DAY_MS - 0.5 + J1970 - J2000;
    }

    private static double solarMeanAnomaly(double d) {
        return RAD * (357.5291 + 0.98560028 * d);
    }

    private static double eclipticLongitude(double m) {
        double c = RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m));
        return m + c + RAD * 102.9372 + Math.PI;
    }

    private static double declination(double l) {
        return Math.asin(Math.sin(E) * Math.sin(l));
    }

    private static double transit(double ds, double m, double l) {
        return J2000 + ds + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
    }
}
