package yo.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.ui.weather.WeatherIcon;

/**
 * Draws one app widget. WidgetContainer makes it; update() starts it once (doStart draws and
 * subscribes), requestUpdate() redraws, onDelete() disposes it for good.
 */
public abstract class WidgetController {
	public static int requestCodeCounter;
	protected final Context context;
	protected final WidgetState widget;
	private boolean started;
	private boolean disposed;

	public WidgetController(Context context, WidgetContainer container) {
		this.context = context;
		widget = container.getNewWidgetState();
	}

	protected abstract void doStart();

	protected abstract void doDispose();

	protected abstract void updateRemoteViews();

	public void update() {
		if (disposed) return;
		if (started) {
			requestUpdate();
			return;
		}
		started = true;
		doStart();
	}

	public void requestUpdate() {
		if (!disposed) updateRemoteViews();
	}

	/**
	 * Options such as the size changed; subclasses redraw.
	 */
	public void refresh() {
	}

	/**
	 * An intent with extras sent to this widget's provider.
	 */
	public void handleIntent(Intent intent) {
	}

	public boolean isFrozen() {
		return disposed;
	}

	public void onDelete() {
		disposed = true;
		if (started) doDispose();
		widget.dispose();
	}

	public int getAppWidgetId() {
		return widget.getWidgetInfo().appWidgetId;
	}

	/**
	 * The id names this widget's location, raw or resolved.
	 */
	public boolean isCurrentLocation(String id) {
		return ExceptionUtil.equal(id, widget.getLocation().getLocationId()) || ExceptionUtil.equal(id, widget.getLocation().getResolvedId());
	}

	protected void onOtherLocation() {
		widget.reload();
	}

	public int nextRequestCode() {
		return ++requestCodeCounter;
	}

	protected void updateBackground(RemoteViews views, int id) {
		views.setImageViewResource(id, R.drawable.widget_rect_background);
		views.setInt(id, "setColorFilter", 0xFF02192E);
		views.setInt(id, "setAlpha", (int) (Host.getInstance().getModel().getWidgetModel().getBackgroundAlpha() * 255));
	}

	/**
	 * firstIconId is the drawable of WeatherIcon 0; the others follow it.
	 */
	protected void updateWeatherIcon(RemoteViews views, int id, int firstIconId) {
		MomentModel model = widget.getMomentModel();
		int icon = widget.getIconPicker().pickForDayTime(model.weather, model.isNight());
		views.setViewVisibility(id, icon == WeatherIcon.UNSUPPORTED ? View.INVISIBLE : View.VISIBLE);
		if (icon != WeatherIcon.UNSUPPORTED) views.setImageViewResource(id, firstIconId + icon);
	}

	protected void updatePressure(RemoteViews views, int id) {
		views.setTextViewText(id, WeatherUtil.formatPressure(widget.getMomentModel().weather));
	}

	/**
	 * Opens the app at this widget's location.
	 */
	protected PendingIntent createClickPendingIntent() {
		return PendingIntent.getActivity(context, getAppWidgetId(), createOpenIntent(null, null), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens the app at this widget's location on the date ("yyyy-MM-dd") or at the time.
	 */
	protected void handleDateTime(String date, String time) {
		context.startActivity(createOpenIntent(date, time));
	}

	private Intent createOpenIntent(String date, String time) {
		Intent intent = new Intent(context, MainActivity.class).setAction("open");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locationId", widget.getLocation().getLocationId());
		intent.putExtra("date", date);
		intent.putExtra("time", time);
		return intent;
	}
}
