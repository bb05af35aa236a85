/*
 * Renders the hourly time bar of the expanded notification forecast. DailyNotificationRenderer
 * creates it, installs it with setTimeBar and drives its background flag. Its data source reads
 * location and moment from the shared NotificationModel on each call. With the background shown it
 * uses the base colors; otherwise text and icons take the NotificationText style color. Each cell
 * opens the app at its hour.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AndroidSetup;
import rs.lib.SystemContext;
import rs.lib.time.TimeUtil;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.forecast.ForecastDataProvider;
import yo.widget.forecast.ForecastTimeBarView;

public class HourlyNotificationRenderer extends ForecastTimeBarView {
    private final NotificationModel model;

    public HourlyNotificationRenderer(Context context, NotificationModel model) {
        super(context, null);
        setSource(new HourlyDataSource());
        this.model = model;
    }

    private class HourlyDataSource implements ForecastDataProvider {
        @Override
        public Location getLocation() {
            return model.getLocation();
        }

        @Override
        public MomentModel getMomentModel() {
            return model.getMomentModel();
        }

        @Override
        public WeatherIconPicker getIconPicker() {
            // A new picker is created on every call rather than kept.
            return new WeatherIconPicker();
        }
    }

    @Override
    protected int getTextColor() {
        // The background flag mirrors the daily row's shadows flag. Without it the color comes
        // from the style, with 0xffffffff as the fallback.
        if (isShowBackground()) return super.getTextColor();
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected int getIconColor() {
        if (isShowBackground()) return super.getIconColor();
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected void setCellBackground(RemoteViews views, int parentId, int cellIndex, boolean clickable) {
        // Legacy mode without a background paints the cell parent a fixed color. The cell's own
        // parent view is then cleared to transparent in every case.
        if (!isShowBackground()) {
            if (AndroidSetup.legacyMode)
                views.setInt(R.id.cell_parent, "setBackgroundColor", 0xffecf3f4);
        }
        views.setInt(parentId, "setBackgroundColor", 0);
    }

    @Override
    protected int getRequestCode(int position) {
        // Offset by 11 so hourly request codes stay apart from the content intent's 0 and from the
        // daily codes 1..10; same-target intents with equal codes would share one PendingIntent and
        // FLAG_UPDATE_CURRENT would overwrite its extras.
        return position + 11;
    }

    @Override
    protected PendingIntent createClickIntent(RemoteViews views, LocationInfo info, Date date, int requestCode) {
        Context context = SystemContext.getInstance().getContext();
        // A null date leaves the time extra null. The date extra is always null here, so the
        // intent can carry a time but never a date.
        String timeString = date == null ? null : TimeUtil.formatTime(date);
        Intent intent = NotificationController.buildOpenIntent(context, model, null, timeString);
        putExtras(intent, info, date);

        // This is an activity intent, not a broadcast, so hourly taps never pass through the
        // controller's handleSelection.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
