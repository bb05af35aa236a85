/*
 * Gives one widget a refresh button that reloads that widget when clicked. A click sends a
 * broadcast that only this refresher's receiver hears. Call start before the button can work, and
 * call dispose only after start, to unregister the receiver.
 */
package yo.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import yo.app.R;

/**
 * The widget's refresh button: a click loads the location's weather again.
 */
public class WidgetRefresher {
	private final WidgetController controller;
	private final String action;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			controller.widget.reload();
		}
	};

	public WidgetRefresher(WidgetController controller) {
		this.controller = controller;
		// The action ends with the app widget id, so each widget has its own receiver and a click
		// on one widget never reloads another.
		action = "yo.widget.REFRESH_" + controller.getAppWidgetId();
	}

	public void start() {
		controller.context.registerReceiver(receiver, new IntentFilter(action));
	}

	public void dispose() {
		controller.context.unregisterReceiver(receiver);
	}

	public void updateViews(RemoteViews views) {
		Intent intent = new Intent(action).setPackage(controller.context.getPackageName());
		// The widget id is used as the request code, so each widget keeps its own pending intent.
		// FLAG_UPDATE_CURRENT reuses an existing one rather than adding another.
		views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(controller.context, controller.getAppWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
