/*
 * Builds the forecast widget's views from forecast_widget_layout, reading location and moment from
 * the widget state through an inner source and using a ForecastIntentFactory as its time bar. Each
 * day click becomes a broadcast to ForecastWidgetProvider carrying the widget id, location id and
 * formatted date. Request codes come from the owning controller, so the day entries get different
 * codes.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.time.TimeUtil;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public class ForecastLayout extends ForecastRowBuilder {
	private final WidgetState widget;
	private final WidgetController controller;

	public ForecastLayout(Context context, WidgetState widget, WidgetController controller) {
		super(context, null, null);
		setSource(new ForecastLayoutDataSource());
		// The time bar gets its own intent factory bound to the same widget state, so its clicks
		// reach the same widget id.
		ForecastIntentFactory timeBarView = new ForecastIntentFactory(context, widget);
		setTimeBar(timeBarView);
		this.widget = widget;
		this.controller = controller;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.forecast_widget_layout;
	}

	@Override
	protected int getRequestCode(int dayIndex) {
		return controller.nextRequestCode();
	}

	@Override
	protected PendingIntent createClickIntent(RemoteViews remoteView, boolean open, LocationInfo info, Date date, int code) {
		Intent intent = new Intent(getContext(), ForecastWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getWidgetInfo().appWidgetId);
		intent.putExtra("locationId", widget.getLocation().getLocationId());
		// Only the location id and date are sent. ForecastWidgetController.handleIntent parses
		// this date back and ignores intents without locationId.
		intent.putExtra("date", TimeUtil.formatDate(date));
		return PendingIntent.getBroadcast(getContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	private class ForecastLayoutDataSource implements ForecastSource {
		@Override
		public Location getLocation() {
			return widget.getLocation();
		}

		@Override
		public MomentModel getMomentModel() {
			return widget.getMomentModel();
		}
	}
}
