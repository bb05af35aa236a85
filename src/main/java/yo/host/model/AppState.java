package yo.host.model;

import rs.lib.DebugLog;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;
import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;
import yo.host.HostEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoLoadTask;
import yo.lib.model.location.LocationManager;

/**
 * The location and moment the user has selected (the home location at first). A selection
 * dispatches a HostEvent to onLocationChange and loads the location's info if it is unknown;
 * once the info of the still selected location is there, the event is dispatched again.
 */
public class AppState {
    public final EventDispatcher onLocationChange = new EventDispatcher();
    private final LocationManager locationManager;
    private final Moment moment = new Moment();
    private String locationId = Location.ID_HOME;

    public AppState(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public String getLocationId() {
        return locationId;
    }

    public void selectLocation(final String id, Moment moment) {
        locationId = id;
        this.moment.assign(moment);
        String resolvedId = locationManager.resolveId(id);
        if (resolvedId != null && LocationInfoCollection.geti().get(resolvedId) == null) {
            LocationInfoLoadTask task = new LocationInfoLoadTask(resolvedId);
            task.onFinishCallback = new Task.OnFinishCallback() {
                @Override
                public void onFinish(TaskResult result) {
                    Exception e = result.getTask().getError();
                    if (e != null) DebugLog.logDebug("AppState: location info not loaded, " + e);
                    else if (id.equals(locationId)) onLocationChange.dispatch(new HostEvent("locationChange", id, AppState.this.moment));
                }
            };
            task.start();
        }
        onLocationChange.dispatch(new HostEvent("locationChange", id, this.moment));
    }
}
