/*
 * Drives the inspector widget, which shows detailed weather for one location: name, temperature,
 * icon, wind, description, pressure, feels-like, humidity, update time, dew point, sunrise and
 * sunset. It redraws on every moment change and every host location event. Host events for this
 * widget's location first copy the host's moment in. A WidgetRefresher is started with the
 * controller, handed each RemoteViews before it is pushed, and disposed with the controller. On
 * API 16 and later the layout is picked by the widget's minimum height.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.HostEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetContainer;
import yo.widget.WidgetController;
import yo.widget.WidgetRefresher;

public class InspectorWidgetController extends WidgetController {
	/**
	 * Created in the constructor, started in doStart and set to null in doDispose.
	 * updateRemoteViews uses it, so it relies on the controller not having been disposed.
	 */
	private WidgetRefresher refresher;
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestUpdate();
		}};
	private EventListener hostListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			HostEvent event = (HostEvent)e;
			// A match on either the raw or the resolved id counts as this widget's location. The
			// model is then invalidated and applied so its data follow the copied moment. Every
			// event, matching or not, requests a redraw.
			if (ExceptionUtil.equal(widget.getLocation().getLocationId(), event.locationId) || ExceptionUtil.equal(widget.getLocation().getResolvedId(), event.locationId)) {
				MomentModel m = widget.getMomentModel();
				m.moment.assign(event.moment);
				m.invalidateAll();
				m.apply();
			}
			requestUpdate();
		}};

	public InspectorWidgetController(Context context, WidgetContainer container) {
		super(context, container);
		refresher = new WidgetRefresher(this);
	}

	@Override
	protected void doStart() {
		requestUpdate();
		widget.getMomentModel().onChange.add(momentListener);
		Host.getInstance().getAppState().onLocationChange.add(hostListener);
		refresher.start();
	}

	@Override
	protected void doDispose() {
		refresher.dispose();
		refresher = null;
		widget.getMomentModel().onChange.remove(momentListener);
		Host.getInstance().getAppState().onLocationChange.remove(hostListener);
	}

	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void updateRemoteViews() {
		RemoteViews remoteViews;
		int layoutId = R.layout.inspector_widget_layout;
		if (Build.VERSION.SDK_INT >= 16) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			Bundle options = manager.getAppWidgetOptions(widget.getWidgetInfo().appWidgetId);
			options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			// taller widgets get the larger layout
			if (height >= 145) {
				layoutId = R.layout.inspector_widget_layout_145;
			}
			remoteViews = new RemoteViews(context.getPackageName(), layoutId);
			remoteViews.setViewVisibility(R.id.line4, height > 130 ? View.VISIBLE : View.GONE);
		}
		else {
			// Widget options exist only from API 16, so older devices always get the base layout,
			// with line4 as that layout defines it.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
		}

		updateBackground(remoteViews, R.id.widget_background);
		// Info is looked up by the resolved id. If none is found, the update is logged and
		// skipped, and the widget keeps its previous views.
		String locationId = widget.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if(info == null) {
			DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
		}
		else {
			MomentModel model = widget.getMomentModel();
			Weather weather = model.weather;

			remoteViews.setTextViewText(R.id.location_name, info.getName());
			remoteViews.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
			updateWeatherIcon(remoteViews, R.id.weather_icon, R.drawable.weather_icons_large_00);
			remoteViews.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
			remoteViews.setTextViewText(R.id.description, WeatherUtil.formatDescription(weather));
			updatePressure(remoteViews, R.id.pressure);
			remoteViews.setTextViewText(R.id.feels_like, WeatherUtil.formatFeelsLike(weather));
			remoteViews.setTextViewText(R.id.humidity, WeatherUtil.formatHumidity(weather));
			remoteViews.setTextViewText(R.id.update_time, WeatherUtil.formatUpdateTime(weather));
			DebugLog.logDebug("InspectorWidgetController.updateRemoteViews(), updateTime=" + WeatherUtil.formatUpdateTime(weather));
			remoteViews.setTextViewText(R.id.dew_point, WeatherUtil.formatDewPoint(weather));
			remoteViews.setTextViewText(R.id.sunrise, MomentModelUtil.formatSunrise(model));
			remoteViews.setTextViewText(R.id.sunset, MomentModelUtil.formatSunset(model));

			// The whole root is one click target. The refresher receives the same RemoteViews
			// before it is pushed.
			remoteViews.setOnClickPendingIntent(R.id.root, createClickPendingIntent());
			refresher.updateViews(remoteViews);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.updateAppWidget(getAppWidgetId(), remoteViews);
		}

	}

	@Override
	public void refresh() {
		super.refresh();
		// After the base refresh, a redraw is requested so the refreshed data appear.
		requestUpdate();
	}
	
	@Override
	public void handleIntent(Intent intent) {
		// After the base handling, a click for a location other than the current one calls
		// onOtherLocation. Clicks without locationId, or for the current location, need nothing
		// more here.
		super.handleIntent(intent);
		if (widget == null) return; 
		Bundle extras = intent.getExtras();
		String id = extras.getString("locationId");
		if (id != null && !isCurrentLocation(id) ) {
			onOtherLocation();
		}
	}
}
