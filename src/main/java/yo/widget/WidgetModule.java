package yo.widget;

import android.content.Context;

/**
 * The Host's widget part: the widget store and the controllers.
 */
public class WidgetModule {
	private final HostWidgetStore widgetStore;
	private final WidgetContainer widgetContainer;

	public WidgetModule(Context context) {
		widgetStore = new HostWidgetStore(context);
		widgetContainer = new WidgetContainer(widgetStore);
	}

	public HostWidgetStore getWidgetStore() {
		return widgetStore;
	}

	public WidgetContainer getWidgetContainer() {
		return widgetContainer;
	}
}
