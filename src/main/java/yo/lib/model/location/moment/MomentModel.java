package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.astro.SunCalc;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * A location at a moment: the moment in the location's time zone and the weather then (current
 * weather when live, else the forecast's). Changes of either reach onChange.
 */
public class MomentModel {
    public final Location location;
    public final Moment moment = new Moment();
    public final Weather weather = new Weather();
    public final MomentDay day = new MomentDay(this);
    public final EventDispatcher onChange = new EventDispatcher();
    private final String name;
    private final SunCalc sunCalc = new SunCalc();
    private boolean invalid = true;

    private final EventListener changeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            invalidateAll();
            apply();
        }
    };

    public MomentModel(Location location, String name) {
        this.location = location;
        this.name = name;
        location.onChange.add(changeListener);
        moment.onChange.add(changeListener);
        apply();
    }

    public void invalidateAll() {
        invalid = true;
    }

    /**
     * Brings the time zone and weather up to date and dispatches onChange, if invalidated.
     */
    public void apply() {
        if (!invalid) return;
        invalid = false;
        LocationInfo info = location.getInfo();
        if (info != null) moment.setTimeZone(info.getTimeZone());
        Weather w = moment.isLive() ? location.weather.current.weather : location.weather.forecast.findWeatherForGmt(new Date(moment.getTimeMs()));
        if (w != null) {
            weather.assign(w);
        } else {
            weather.clear();
        }
        onChange.dispatch(new Event("change"));
    }

    /**
     * The sun is below the horizon at the moment; false while the location's info is unknown.
     */
    public boolean isNight() {
        LocationInfo info = location.getInfo();
        if (info == null) return false;
        sunCalc.setTime(new Date(moment.getTimeMs()));
        return sunCalc.getSunPosition(info.getEarthPosition()).altitude < 0;
    }

    public void dispose() {
        location.onChange.remove(changeListener);
        moment.onChange.remove(changeListener);
    }

    @Override
    public String toString() {
        return "MomentModel " + name + ", location=" + location.getLocationId() + ", local time=" + moment.getLocalTime();
    }
}
