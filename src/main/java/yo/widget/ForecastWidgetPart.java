/*
 * Finds the first forecast point that starts after the current instant, then shows its start time
 * shifted to the location's zone, its temperature and its day icon. With no such point, both views
 * are hidden. The icon view is also hidden when the picker has no icon for the point's weather.
 */
package yo.widget;

import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.SystemContext;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.clock.ClockWidgetController;

/**
 * The clock widget's forecast: the next forecast point's local start time, temperature and icon.
 * The forecast reaches the clock through its moment model, so there is nothing to subscribe to.
 */
public class ForecastWidgetPart {
	private final ClockWidgetController controller;

	public ForecastWidgetPart(ClockWidgetController controller) {
		this.controller = controller;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void updateViews(RemoteViews views) {
		MomentModel model = controller.widget.getMomentModel();
		WeatherPoint next = null;
		for (WeatherPoint p : model.location.weather.forecast.forecastPoints) {
			// The loop takes the first point in list order whose start is later than now and stops
			// there.
			if (p.getStart().getTime() > System.currentTimeMillis()) {
				next = p;
				break;
			}
		}
		// The day form is always used (isNight is false), whatever hour the point starts at.
		int icon = next == null ? WeatherIcon.UNSUPPORTED : controller.widget.getIconPicker().pickForDayTime(next.getWeather(), false);
		views.setViewVisibility(R.id.forecast_temperature, next == null ? View.INVISIBLE : View.VISIBLE);
		views.setViewVisibility(R.id.forecast_icon, icon == WeatherIcon.UNSUPPORTED ? View.INVISIBLE : View.VISIBLE);
		if (next == null) return;
		// getTimeZone() is in hours and is scaled to milliseconds: a zone of 5.5 adds 5.5 ×
		// 3600000 = 19800000 ms to the point's start before it is formatted.
		String time = SystemContext.getInstance().getTimeSource().format(new Date(next.getStart().getTime() + (long) (model.moment.getTimeZone() * 3600000f)), false, true);
		views.setTextViewText(R.id.forecast_temperature, time + " " + WeatherUtil.formatTemperature(next.getWeather(), false));
		// The drawable is found by its offset from weather_icons_00, so the icon drawables must
		// follow WeatherIcon's numbering.
		if (icon != WeatherIcon.UNSUPPORTED) views.setImageViewResource(R.id.forecast_icon, R.drawable.weather_icons_00 + icon);
	}
}
