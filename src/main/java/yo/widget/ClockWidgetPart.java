/*
 * Registers one receiver for the minute tick and for clock and time zone changes, and each of
 * these broadcasts asks the controller to redraw. updateViews then writes the current time and a
 * short date into the widget's views. onStart and onStop must be called in pairs, since the same
 * receiver is registered and unregistered.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.SystemContext;
import rs.lib.time.TimeUtil;

import yo.app.R;
import yo.widget.clock.ClockWidgetController;

/**
 * The clock widget's time and date (now, at the widget's location), redrawn every minute.
 */
public class ClockWidgetPart {
	private final ClockWidgetController controller;
	private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			controller.requestUpdate();
		}
	};

	public ClockWidgetPart(ClockWidgetController controller) {
		this.controller = controller;
	}

	public void onStart() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		controller.context.registerReceiver(tickReceiver, filter);
	}

	public void onStop() {
		controller.context.unregisterReceiver(tickReceiver);
	}

	public void updateViews(RemoteViews views) {
		Date now = TimeUtil.getLocalNow(controller.widget.getMomentModel().moment.getTimeZone());
		views.setTextViewText(R.id.time, SystemContext.getInstance().getTimeSource().format(now, false, true));
		// The "EEE, d MMM" pattern gives an abbreviated weekday, the day number and an abbreviated
		// month, with no year.
		views.setTextViewText(R.id.date, TimeUtil.formatDate(now, "EEE, d MMM"));
	}
}
