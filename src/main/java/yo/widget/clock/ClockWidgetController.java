/*
 * Drives a clock widget whose RemoteViews show a clock part, a forecast part, the location name,
 * temperature, weather icon and wind. doStart requests an update and subscribes to moment-model
 * changes, app location changes and screen-on broadcasts, and each of these requests another
 * update. doDispose removes the same subscriptions, so it must come after doStart.
 * updateRemoteViews picks a layout from the widget type and its reported size, fills it, attaches
 * click intents and pushes the whole view set to AppWidgetManager.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.IntentUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.HostEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.ClockWidgetPart;
import yo.widget.ForecastWidgetPart;
import yo.widget.WidgetController;
import yo.widget.WidgetContainer;

public class ClockWidgetController extends WidgetController {
    @Override
	protected void doStart () {
		requestUpdate();
		widget.getMomentModel().onChange.addListener(momentListener);

		Host.getInstance().getAppState().onLocationChange.addListener(locationListener);
		this.clockPart.onStart();
		forecastPart.onStart();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Screen-on broadcasts reach only receivers registered at runtime, so this receiver cannot
		// be declared in the manifest.
		context.registerReceiver(screenReceiver, filter);
	}
	
	@Override
	protected void doDispose () {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which is why this call depends on doStart having run.
		context.unregisterReceiver(screenReceiver);
		widget.getMomentModel().onChange.removeListener(momentListener);
		Host.getInstance().getAppState().onLocationChange.removeListener(locationListener);
		clockPart.onStop();
		forecastPart.onStop();
	}

    @SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void updateRemoteViews() {
		if (DebugLog.enabled) DebugLog.logDebug("ClockWidgetController.doUpdateRemoteViews(), id=" + getAppWidgetId());
		int layoutId = R.layout.clock_widget_layout;
		// The small clock widget uses the small layout family.
		if (this.widget.getWidgetInfo().widgetType == WidgetContainer.CLOCK_SMALL) {
	        layoutId = R.layout.clock_small_widget_layout;
		}
		
		// getAppWidgetOptions exists only from API 16; on older systems the default layout for the
		// widget type is kept.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        Bundle options = appWidgetManager.getAppWidgetOptions(this.widget.getWidgetInfo().appWidgetId);
	        int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	        int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	        if (this.widget.getWidgetInfo().widgetType == WidgetContainer.CLOCK_SMALL) {
		        // A small widget needs both height and width: 60dp tall by 300dp wide gets the 58
		        // layout, while 60 by 250 keeps the plain small layout.
		        if (minHeightDp >= 58 && minWidthDp >= 5 * 60) {
		        	layoutId = R.layout.clock_small_widget_layout_58;
		        }
	        }
	        else {
		        // For the regular clock, only height matters; for example, 150dp tall selects the
		        // 145 layout at any width.
		        if (minHeightDp >= 145) {
			        layoutId = R.layout.clock_widget_layout_145;
		        }
	        }
        }
		// The views are built from scratch on every call and pushed whole at the end, so each
		// element must be set again each time.
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		updateBackground(views, R.id.widget_background);

		this.clockPart.updateViews(views);
		
    	forecastPart.updateViews(views);
    	
		String locationId = this.widget.getLocation().getResolvedId();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		// Returning here means updateAppWidget is never called, so the widget keeps whatever views
		// it showed before.
		if (locationInfo ==null) {
			DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		views.setTextViewText(R.id.location_name, locationInfo.getName());
		
		Weather weather = this.widget.getMomentModel().weather;
		views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
		updateWeatherIcon(views, R.id.weather_icon, R.drawable.weather_icons_large_00);

		String windLabel = WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather);
		views.setTextViewText(R.id.wind, windLabel);

		// The whole widget opens the app's click intent, while the time and, when resolvable, the
		// date get their own targets below.
		views.setOnClickPendingIntent(R.id.root, createClickPendingIntent());
		Intent intent;
        // ACTION_SHOW_ALARMS exists only from KitKat (API 19); older systems open the set-alarm
        // screen instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		    intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        }
        else {
    		intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        }
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside any
		// activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent clockIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.time, clockIntent);
		
		Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
		calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		// The date gets a click target only if some activity resolves the calendar intent;
		// otherwise it is left without one.
		if (IntentUtil.isResolvable(context, calendarIntent)){
			PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0, calendarIntent, 0);
			views.setOnClickPendingIntent(R.id.date, calendarPendingIntent);
		}
		
		AppWidgetManager.getInstance(context).updateAppWidget(getAppWidgetId(), views);
	}
	
    @Override
    public void refresh () {
        super.refresh();

		requestUpdate();
	}

    @Override
    public void handleIntent (Intent intent) {
        super.handleIntent(intent);

        // When called from WidgetProvider.onReceive, the intent always carries extras, since only
        // intents with extras are forwarded there.
        if (widget != null) {
		    String locationId = intent.getExtras().getString("locationId");
		    // A locationId extra that names a location other than the current one triggers
		    // onOtherLocation; when the extra is absent, nothing happens.
		    if (locationId != null && !isCurrentLocation(locationId)) {
		    	onOtherLocation();
			}
        }
    }

	private ClockWidgetPart clockPart;
	private ForecastWidgetPart forecastPart;
	/**
	 * Registered in doStart and removed in doDispose; each moment-model change triggers a redraw
	 * request.
	 */
	private EventListener momentListener = new EventListener(){
		@Override
		public void onEvent(Event event) {
			if (DebugLog.enabled) DebugLog.logDebug("ClockWidgetController.onMomentModelChange()");
			requestUpdate();
		}
	};
	
	private EventListener locationListener = new EventListener(){
		@Override
		public void onEvent(Event event) {
			HostEvent e = (HostEvent)event;
			// A location event is matched against both the widget's raw and resolved location ids.
			// On a match, the event's moment is copied into the model, which is then invalidated
			// and applied. A redraw is requested in every case.
			if (ExceptionUtil.equal(widget.getLocation().getLocationId(), e.locationId) || ExceptionUtil.equal(widget.getLocation().getResolvedId(), e.locationId)) {
				MomentModel model = widget.getMomentModel();
				model.moment.assign(e.moment);
				model.invalidateAll();
				model.apply();
			}
			requestUpdate();
		}
	};
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                // Checks the action even though the filter admits only screen-on broadcasts.
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                	requestUpdate();
                }
        }

	};

	/**
	 * The listener and receiver fields are set after super returns but before this body runs, and
	 * the two parts are created last.
	 */
	public ClockWidgetController(Context context, WidgetContainer container) {
		super(context, container);
		clockPart = new ClockWidgetPart(this);
		forecastPart = new ForecastWidgetPart(this);
	}

}
