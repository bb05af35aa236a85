/*
 * Builds the model behind one widget: a Location named after the app widget id and set to the
 * stored location id, with current and forecast weather auto-updating, and a MomentModel over that
 * location. Location info is requested only when LocationInfoCollection lacks it, and its arrival
 * makes the moment model recompute. dispose releases the moment model before the location it
 * reads.
 */
package yo.widget;

import rs.lib.task.Task;
import rs.lib.task.TaskResult;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoLoadTask;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * What a widget shows: its stored entry, its location (weather auto-updating, info loaded when
 * missing) and the location's moment model.
 */
public class WidgetState {
	private final HostWidgetStore.WidgetInfo info;
	private final Location location;
	private final MomentModel momentModel;

	public WidgetState(HostWidgetStore.WidgetInfo info) {
		this.info = info;
		location = new Location(Host.getInstance().getModel().getLocationManager(), "widget" + info.appWidgetId);
		location.setLocationId(info.locationId);
		momentModel = new MomentModel(location, "widget" + info.appWidgetId);
		location.weather.current.setAutoUpdate(true);
		location.weather.forecast.setAutoUpdate(true);
		loadInfo();
	}

	private void loadInfo() {
		String id = location.getResolvedId();
		// There is nothing to load without a resolved id, and an id already in the collection
		// needs no request, so repeated reloads don't fetch the info again.
		if (id == null || LocationInfoCollection.geti().get(id) != null) return;
		LocationInfoLoadTask task = new LocationInfoLoadTask(id);
		task.onFinishCallback = new Task.OnFinishCallback() {
			@Override
			public void onFinish(TaskResult result) {
				// Invalidating and then applying pushes the newly loaded info through the moment
				// model now, rather than waiting for a later update.
				momentModel.invalidateAll();
				momentModel.apply();
			}
		};
		task.start();
	}

	/**
	 * Loads the location's info (if missing) and weather again.
	 */
	public void reload() {
		// Weather is fetched again every time. The info is fetched only if it is still missing,
		// and the moment model is rebuilt either way.
		location.weather.reload();
		loadInfo();
		momentModel.invalidateAll();
		momentModel.apply();
	}

	public HostWidgetStore.WidgetInfo getWidgetInfo() {
		return info;
	}

	public Location getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}

	public WeatherIconPicker getIconPicker() {
		return Host.getInstance().getModel().getIconPicker();
	}

	public void dispose() {
		momentModel.dispose();
		location.dispose();
	}
}
