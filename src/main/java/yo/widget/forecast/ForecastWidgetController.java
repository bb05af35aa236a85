package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.ExceptionUtil;

import yo.host.Host;
import yo.host.HostEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetContainer;
import yo.widget.WidgetController;

/**
 * Forecast widget controller. It keeps this widget's moment in step with the host's selected
 * location and redraws whenever the moment model changes.
 */
public class ForecastWidgetController extends WidgetController {
	private final ForecastLayout layout;
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			requestUpdate();
		}};


	/**
	 * A location change in the host sends a widget showing another location back to live time. A
	 * widget showing the same location, by raw or resolved id, copies the host's moment.
	 */
	private EventListener hostListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			HostEvent event = (HostEvent)e;
			Moment moment = widget.getMomentModel().moment;
			Location location = widget.getLocation();
			// take over the host's moment only when the event is about this widget's location
			if (!ExceptionUtil.equal(location.getLocationId(), event.locationId) && !ExceptionUtil.equal(location.getResolvedId(), event.locationId)) {
				moment.setLive();
				moment.apply();
			}
			else {
				moment.assign(event.moment);
			}
		}};

	public ForecastWidgetController(Context context, WidgetContainer container) {
		super(context, container);
		layout = new ForecastLayout(context, widget, this);
	}

	@Override
	protected void doStart() {
		// Draws once before subscribing, so the widget has content even if no event ever arrives.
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
	protected void updateRemoteViews() {
		RemoteViews remoteViews = layout.buildView();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(getAppWidgetId(), remoteViews);
	}

	/**
	 * A click carries either a date from a day row or a time. With neither, the moment returns to
	 * live. Intents without locationId are ignored.
	 */
	@Override
	public void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if(locationId == null) return;
		String dateString = extras.getString("date");
		Date date = TimeUtil.parseDate(dateString);
		String timeString = extras.getString("time");
		Date time = TimeUtil.parseTime(timeString);
		if (widget != null) {
			MomentModel momentModel = widget.getMomentModel();
			Moment moment = momentModel.moment;
			boolean momentChanged = false;
			if (date != null) {
				// A day click counts as a change even on the same day when the moment is not in
				// its "day" part.
				if (TimeUtil.compareDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
					moment.setLocalDay(date);
					momentChanged = true;
				}
			}
			else if(time != null) {
				if(moment.getLocalTimeMs() != time.getTime()) {
					moment.setLocalTime(time);
					momentChanged = true;
				}
			}
			else {
				if(!moment.isLive()) {
					moment.setLive();
					momentChanged = true;
				}
			}

			String hostLocationId = Host.getInstance().getAppState().getLocationId();
			String resolvedHostLocationId = Host.getInstance().getModel().getLocationManager().resolveId(hostLocationId);
			// A click that changes nothing, on the location the host already shows, goes to
			// handleDateTime with the raw strings. Any other click applies the moment and makes
			// the host select this location at that moment.
			if (!momentChanged && (ExceptionUtil.equal(hostLocationId, locationId) || ExceptionUtil.equal(resolvedHostLocationId, locationId))) {
				handleDateTime(dateString, timeString);
			}
			else {
				// pass the location and the moment on to the host
				moment.apply();
				momentModel.invalidateAll();
				momentModel.apply();
				Host.getInstance().getAppState().selectLocation(locationId, moment);
			}
		}
	}	
}
