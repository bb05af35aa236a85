/*
 * Routes app-widget broadcasts to per-widget controllers that the host's widget container keeps,
 * keyed by app widget id. On update, an id with no controller gets one from the container, built
 * with this provider's providerId; each controller that is not frozen is then updated. On delete,
 * a controller is taken out of the container, told to clean up, and its entry is dropped from the
 * widget store. Other intents and option changes go to an existing controller and are ignored when
 * there is none; enable and disable do nothing.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import rs.lib.DebugLog;
import rs.lib.SystemContext;

import yo.host.Host;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Passed to the container's createWidget in onUpdate, so it decides what kind of controller is
	 * built for a new widget id.
	 */
	protected int providerId;
	
	/**
	 * The constructor is protected, so a subclass must fix the provider id.
	 */
	protected WidgetProvider(int providerId) {
		super();
		if (DebugLog.enabled) DebugLog.logDebug("WidgetProvider(), providerId=" + providerId);
		this.providerId = providerId;
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		HostWidgetStore widgetStore = Host.getInstance().getWidgetModule().getWidgetStore();
		for (int appWidgetId : appWidgetIds) {
			// The controller is removed from the container before onDelete runs, and the store
			// entry last; an id with no controller is skipped, and its store entry is left in
			// place.
			WidgetContainer container = Host.getInstance().getWidgetContainer(); 
			WidgetController widgetController = container.getWidget(appWidgetId);
			if (widgetController == null) {
				DebugLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetId + ", skipped");
				continue;
			}
			container.removeWidget(appWidgetId);
			widgetController.onDelete();
			widgetStore.removeWidget(appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base AppWidgetProvider.onReceive runs first and dispatches standard actions to
		// onUpdate, onDeleted and the others; only then is the intent also forwarded to the
		// controller.
		super.onReceive(context, intent);
	    Bundle extras = intent.getExtras();
		if (extras != null) {
			// If the extra is missing, getInt yields 0; the intent is forwarded only when the
			// container holds a controller for the resulting id.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			WidgetController widgetController = Host.getInstance().getWidgetContainer().getWidget(appWidgetId);
			if (widgetController != null) {
				widgetController.handleIntent(intent);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (DebugLog.enabled) DebugLog.logDebug("WidgetProvider.onUpdate(), Host=" + Host.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
			
		WidgetContainer container = Host.getInstance().getWidgetContainer();
		for (int appWidgetId : appWidgetIds) {			
			WidgetController widgetController = container.getWidget(appWidgetId);
			if (widgetController == null) {
				// createWidget may return null, in which case this id is skipped for this update.
				widgetController = container.createWidget(SystemContext.getInstance().getContext(), providerId, appWidgetId);
				if (widgetController == null) {
					DebugLog.logDebug("widgetController is null, skipped");
					continue;
				}
			}
			
			// A frozen controller keeps its current views and gets no update call.
			if (widgetController.isFrozen()) {
				continue;
			}
			
			widgetController.update();
			if (DebugLog.enabled) DebugLog.logDebug("WidgetProvider.onUpdate(), widgetId=" + appWidgetId );
		}
	}

	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		WidgetController controller = Host.getInstance().getWidgetContainer().getWidget(appWidgetId);
		// ignore the event if there is no controller for the widget
		if (controller == null) {
			return;
		}

		// Options such as the widget size have changed. The controller re-applies itself through
		// refresh.
		controller.refresh();
	}

}
