package yo.widget;

import android.content.Context;
import android.util.SparseArray;

import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

/**
 * The controllers of the app widgets by app widget id; a provider id (a widget kind) picks the
 * controller made for a new id.
 */
public class WidgetContainer {
	public static final int MINI = 1, NANO = 2, INSPECTOR = 3, FORECAST = 4, CLOCK = 5, CLOCK_SMALL = 6;
	private final HostWidgetStore store;
	private final SparseArray<WidgetController> widgets = new SparseArray<WidgetController>();
	private WidgetState newWidgetState;

	public WidgetContainer(HostWidgetStore store) {
		this.store = store;
	}

	public WidgetController getWidget(int appWidgetId) {
		return widgets.get(appWidgetId);
	}

	public void removeWidget(int appWidgetId) {
		widgets.remove(appWidgetId);
	}

	/**
	 * Null for an unknown provider id.
	 */
	public WidgetController createWidget(Context context, int providerId, int appWidgetId) {
		if (providerId < MINI || providerId > CLOCK_SMALL) return null;
		newWidgetState = new WidgetState(store.add(appWidgetId, providerId));
		WidgetController controller;
		if (providerId == MINI) controller = new MiniWidgetController(context, this);
		else if (providerId == NANO) controller = new NanoWidgetController(context, this);
		else if (providerId == INSPECTOR) controller = new InspectorWidgetController(context, this);
		else if (providerId == FORECAST) controller = new ForecastWidgetController(context, this);
		else controller = new ClockWidgetController(context, this);
		newWidgetState = null;
		widgets.put(appWidgetId, controller);
		return controller;
	}

	/**
	 * The state of the controller being made (its constructor reads it).
	 */
	WidgetState getNewWidgetState() {
		return newWidgetState;
	}
}
