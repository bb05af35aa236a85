/*
 * Holds the lifecycle and drawing shared by the small widgets. Any moment change or host location
 * event only requests a redraw, and doStart and doDispose add and remove those two listeners as a
 * pair. updateViews builds a new RemoteViews from the ids a subclass passes. It fills it from the
 * resolved location's info and the moment model's weather, makes the background the click target
 * and pushes it through AppWidgetManager.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetContainer;
import yo.widget.WidgetController;

/**
 * Base for small widgets showing location name, temperature and weather icon. Subclasses choose
 * the layout and pass the view ids to updateViews.
 */
public abstract class SmallWidgetController extends WidgetController {
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestUpdate();
		}};

	/**
	 * The host's moment is never copied in here. A host event only redraws the widget with its own
	 * moment.
	 */
	private EventListener hostListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestUpdate();
		}};

	public SmallWidgetController(Context context, WidgetContainer container) {
		super(context, container);
	}

	@Override
	protected void doStart() {
		requestUpdate();
		widget.getMomentModel().onChange.add(momentListener);
		Host.getInstance().getAppState().onLocationChange.add(hostListener);
	}

	@Override
	protected void doDispose() {
		widget.getMomentModel().onChange.remove(momentListener);
		Host.getInstance().getAppState().onLocationChange.remove(hostListener);
	}
	
	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		if (widget == null) return; 
		Bundle extras = intent.getExtras();
		String id = extras.getString("locationId");
		// After the base handling, a click naming a location other than the current one calls
		// onOtherLocation. Intents without locationId, or for the current location, stop here.
		if (id != null && !isCurrentLocation(id) ) {
			onOtherLocation();
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// After the base refresh, a redraw is requested so the refreshed data appear.
		requestUpdate();
	}

	protected void updateViews(int layoutResourceId, int backgroundId, int locationNameId, int temperatureId, int iconId, int firstIconId) {
		String locationId = widget.getLocation().getResolvedId();
		// If the resolved id has no info, the update is logged and skipped, and the widget keeps
		// its previous views.
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if(info == null) {
			DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
		}
		else {
			Weather weather = widget.getMomentModel().weather;

			if(DebugLog.isDebug) DebugLog.logDebug("WidgetController.updateRemoteViews(), location name=" + info.getName());
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResourceId);
			
			updateBackground(remoteViews, backgroundId);
			remoteViews.setTextViewText(locationNameId, info.getName());
			remoteViews.setTextViewText(temperatureId, WeatherUtil.formatTemperature(weather, false));
			updateWeatherIcon(remoteViews, iconId, firstIconId);

			// The background view doubles as the click target for the whole widget.
			remoteViews.setOnClickPendingIntent(backgroundId, createClickPendingIntent());

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(getAppWidgetId(), remoteViews);
		}
	}
}
