package yo.lib.model.location;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import yo.lib.model.location.weather.LocationWeather;

/**
 * A location by id (ID_HOME stands for the home location) with its weather. onChange fires when
 * the id changes or weather arrives. Nothing is loaded until weather auto-updates are switched on.
 */
public class Location {
    public static final String ID_HOME = "#home";
    public final EventDispatcher onChange = new EventDispatcher();
    public final LocationWeather weather;
    public String name;
    private final LocationManager manager;
    private final ThreadController threadController;
    private String locationId;

    public Location(LocationManager manager, String name) {
        this.manager = manager;
        this.name = name;
        threadController = ThreadManager.getInstance().getThreadController();
        weather = new LocationWeather(this);
    }

    public void setLocationId(String id) {
        if (id == null ? locationId == null : id.equals(locationId)) return;
        locationId = id;
        weather.reload();
        onChange.dispatch(new Event("location"));
    }

    public String getLocationId() {
        return locationId;
    }

    public String getResolvedId() {
        return manager.resolveId(locationId);
    }

    /**
     * The info of the resolved id, null until it is in LocationInfoCollection.
     */
    public LocationInfo getInfo() {
        return LocationInfoCollection.geti().get(getResolvedId());
    }

    /**
     * The thread the location was made on.
     */
    public ThreadController getThreadController() {
        return threadController;
    }

    public void dispose() {
        weather.current.setAutoUpdate(false);
        weather.forecast.setAutoUpdate(false);
    }
}
