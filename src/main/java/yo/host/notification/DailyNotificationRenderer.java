/*
 * Builds the daily forecast row of the expanded notification. It extends a generic forecast row
 * builder and supplies its own colors, click intents and layout. Its data source and the hourly
 * time bar it owns both read the forecast NotificationModel passed in, so location and moment come
 * from that model. The shadows flag picks between the base class's colors and plain colors read
 * from the NotificationText style. setShadowsEnabled hands the same flag to the hourly bar, so
 * both rows switch style together.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AndroidSetup;
import rs.lib.SystemContext;
import rs.lib.time.TimeUtil;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.forecast.ForecastRowBuilder;
import yo.widget.forecast.ForecastSource;

public class DailyNotificationRenderer extends ForecastRowBuilder {
    private final NotificationModel model;
    private final HourlyNotificationRenderer hourlyRenderer;

    public DailyNotificationRenderer(Context context, NotificationModel model) {
        super(context, null, null);
        setSource(new DailyDataSource());
        hourlyRenderer = new HourlyNotificationRenderer(context, model);
        setTimeBar(hourlyRenderer);
        this.model = model;
    }

    /**
     * Reads the model on every call, so the row shows whatever location and moment the model holds
     * when the view is built.
     */
    public class DailyDataSource implements ForecastSource {
        @Override
        public Location getLocation() {
            return model.getLocation();
        }
        @Override
        public MomentModel getMomentModel() {
            return model.getMomentModel();
        }
    }


    @Override
    protected PendingIntent createClickIntent(RemoteViews views, boolean setDay, LocationInfo locationInfo, Date date, int requestCode) {
        PendingIntent pendingIntent;
        // setDay cells open the app at that date directly. Other cells send an in-app broadcast
        // that NotificationController's receiver passes to handleSelection. The broadcast carries
        // locationId and a formatted date but no time, so the controller takes its date branch.
        if (setDay) {
            pendingIntent = buildDayIntent(date, requestCode);
        } else {
            Context context = SystemContext.getInstance().getContext();
            Intent intent = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
            // Setting the package limits delivery of the broadcast to this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("locationId", model.getLocation().getLocationId());
            String dateString = TimeUtil.formatDate(date);
            intent.putExtra("date", dateString);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code, so each cell relies on its own code from getRequestCode.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    private PendingIntent buildDayIntent(Date date, int requestCode) {
        Context context = SystemContext.getInstance().getContext();
        String dateString = TimeUtil.formatDate(date);
        Intent intent = NotificationController.buildOpenIntent(context, model, dateString, null);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void setCellBackground(RemoteViews views, int parentId, int dayIndex, boolean isNow) {
        // With shadows the day container is made transparent (color 0). Otherwise legacy mode
        // paints the day parent a fixed color, and the selection indicator is hidden for the isNow
        // cell and shown in the idle color for every other cell.
        if (isShadowsEnabled()) {
            views.setInt(R.id.day_container, "setBackgroundColor", 0);
        } else {
            if (AndroidSetup.legacyMode)
                views.setInt(R.id.day_parent, "setBackgroundColor", 0xffecf3f4);
            views.setViewVisibility(R.id.selection_indicator, isNow ? View.GONE : View.VISIBLE);
            views.setInt(R.id.selection_indicator, "setBackgroundColor", ContextCompat.getColor(getContext(), R.color.notification_cell_idle_color));
        }
    }

    @Override
    protected int getRequestCode(int position) {
        // Position 0 gets code 1, so no cell shares code 0 with the notification's content intent.
        return position + 1;
    }

    @Override
    public void setShadowsEnabled(boolean value) {
        super.setShadowsEnabled(value);
        // Keeps the hourly bar's background in step with this row's shadows flag.
        hourlyRenderer.setShowBackground(value);
    }

    @Override
    protected int getTextColor() {
        if (isShadowsEnabled()) return super.getTextColor();
        // Without shadows the color is the style's textColor, falling back to 0xffffffff when the
        // style has none. recycle releases the TypedArray and must come after the read.
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected int getDayColor(Date date) {
        // Example: with shadows, a Saturday gets the fixed weekend color and a Monday the base
        // color. Without shadows, the Saturday keeps the base color and the Monday takes the style
        // text color.
        if (isShadowsEnabled()) return TimeUtil.isWeekend(date) ? 0xfffec6c2 : super.getDayColor(date);
        if (TimeUtil.isWeekend(date)) return super.getDayColor(date);
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected int getDimTextColor() {
        if (isShadowsEnabled()) return super.getDimTextColor();
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected int getIconColor() {
        if (isShadowsEnabled()) return super.getIconColor();
        TypedArray a = getContext().obtainStyledAttributes(R.style.NotificationText, new int[] {android.R.attr.textColor});
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.forecast_notification_layout;
    }
}
