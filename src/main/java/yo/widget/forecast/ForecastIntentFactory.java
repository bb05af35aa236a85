/*
 * Makes a forecast time bar whose clicks send an update broadcast to ForecastWidgetProvider for
 * this one widget, with the clicked entry's location info and date added by putExtras. All data
 * come from the widget state through an inner adapter. Every request code is taken from the static
 * counter in WidgetController.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Date;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public class ForecastIntentFactory extends ForecastTimeBarView {
	private final WidgetState widget;

	public ForecastIntentFactory(Context context, WidgetState widget) {
		super(context, null);
		setSource(new ForecastIntentDataProvider());
		this.widget = widget;
	}

	@Override
	protected int getRequestCode(int index) {
		// Pre-increments the shared static counter, so each pending intent gets a new request code
		// and the index is ignored. With FLAG_UPDATE_CURRENT, an equal intent reusing a code would
		// have its extras overwritten by the later entry's date.
		return ++WidgetController.requestCodeCounter;
	}

	@Override
	protected PendingIntent createClickIntent(RemoteViews remoteView, LocationInfo info, Date date, int code) {
		Intent intent = new Intent(getContext(), ForecastWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.getWidgetInfo().appWidgetId);
		putExtras(intent, info, date);
		return PendingIntent.getBroadcast(getContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	private class ForecastIntentDataProvider implements ForecastDataProvider {

		@Override
		public MomentModel getMomentModel() {
			return widget.getMomentModel();
		}

		@Override
		public Location getLocation() {
			return widget.getLocation();
		}

		@Override
		public WeatherIconPicker getIconPicker() {
			return widget.getIconPicker();
		}
	}
}
