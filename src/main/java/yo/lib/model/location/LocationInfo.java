/*
 * Holds a location's fixed facts as read from the server: id, name, time zone offset in hours,
 * earth position and an optional landscape id. All fields are final and set once by the
 * constructor. getTime derives the current local time from the offset through TimeUtil.
 */
package yo.lib.model.location;

import java.util.Date;

import rs.lib.astro.EarthPosition;
import rs.lib.time.TimeUtil;

public class LocationInfo {
    private final String id;
    private final String name;
    /**
     * Fractional hours are kept, for instance 5.5 for an offset of five and a half hours ahead of
     * GMT.
     */
    private final float timeZone;
    private final EarthPosition earthPosition;
    private final String landscape;

    public LocationInfo(String id, String name, float timeZone, EarthPosition earthPosition, String landscape) {
        this.id = id;
        this.name = name;
        this.timeZone = timeZone;
        this.earthPosition = earthPosition;
        this.landscape = landscape;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Hours from GMT.
     */
    public float getTimeZone() {
        return timeZone;
    }

    public EarthPosition getEarthPosition() {
        return earthPosition;
    }

    /**
     * The id of the location's own landscape, or null.
     */
    public String getLandscape() {
        return landscape;
    }

    /**
     * The local time now (a local date, see TimeUtil).
     */
    public Date getTime() {
        return TimeUtil.getLocalNow(timeZone);
    }
}
