package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * A point in time seen at a location: live (now) or chosen (a local day or a local time), in
 * the location's time zone (hours from GMT). apply() dispatches onChange once after changes.
 */
public class Moment {
    public EventDispatcher onChange = new EventDispatcher();
    private boolean live = true;
    private long gmt;
    private float timeZone;
    private String dayPart;
    private boolean changed;

    public boolean isLive() {
        return live;
    }

    public void setLive() {
        live = true;
        dayPart = null;
        changed = true;
    }

    public long getTimeMs() {
        return live ? System.currentTimeMillis() : gmt;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        if (this.timeZone == timeZone) return;
        // A chosen moment keeps its local time.
        if (!live) gmt += (long) ((this.timeZone - timeZone) * 3600000f);
        this.timeZone = timeZone;
        changed = true;
    }

    public long getLocalTimeMs() {
        return getTimeMs() + (long) (timeZone * 3600000f);
    }

    public Date getLocalTime() {
        return new Date(getLocalTimeMs());
    }

    /**
     * Today's date at the location (its 00:00), whatever moment is chosen.
     */
    public Date getLocalDate() {
        Date d = TimeUtil.getLocalNow(timeZone);
        TimeUtil.trimToDay(d);
        return d;
    }

    /**
     * "day" when a whole local day is chosen, else null.
     */
    public String getDayPart() {
        return dayPart;
    }

    /**
     * Chooses the local day of the date, at its noon.
     */
    public void setLocalDay(Date localDate) {
        setLocalTime(new Date(TimeUtil.getDayStartMs(localDate) + 12 * 3600000L));
        dayPart = "day";
    }

    public void setLocalTime(Date localTime) {
        live = false;
        dayPart = null;
        gmt = TimeUtil.localToGmt(localTime, timeZone).getTime();
        changed = true;
    }

    public float getLocalRealHour() {
        return TimeUtil.getHours(getLocalTime());
    }

    /**
     * Chooses the hour of the current local day.
     */
    public void setLocalRealHour(float hour) {
        Date d = getLocalTime();
        TimeUtil.setHours(d, hour);
        setLocalTime(d);
    }

    public void assign(Moment m) {
        live = m.live;
        gmt = m.gmt;
        timeZone = m.timeZone;
        dayPart = m.dayPart;
        changed = true;
    }

    public void apply() {
        if (!changed) return;
        changed = false;
        onChange.dispatch(new Event("change"));
    }
}
