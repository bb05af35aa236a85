/*
 * Keeps one ongoing weather notification in step with the settings and with taps on its forecast
 * cells. start builds two NotificationModels, one for current weather and one for the forecast,
 * and runs a first refresh. It then subscribes to settings and location changes and registers a
 * receiver for forecast-cell broadcasts. refresh decides whether notifications are allowed, and
 * updateModel starts or stops weather auto-updating on both models when that decision flips; the
 * notification is reposted while enabled. A tap on a forecast cell reaches handleSelection, which
 * moves the forecast moment and then either refreshes or opens the app.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Date;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.StringUtil;

import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.settings.DeviceSettings;
import yo.host.model.settings.LandscapeSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class NotificationController {
    /**
     * Posting and cancelling both use this id, so each post replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 30;
    /**
     * Must match the action that DailyNotificationRenderer broadcasts from its cells.
     */
    private static final String ACTION_FORECAST_ITEM_SELECTED = "yo.host.notification.ACTION_FORECAST_ITEM_SELECTED";
    /**
     * Landscape setting, device setting and host location changes (among them the arrival of the
     * home info) re-run the enable check and repost the notification.
     */
    private EventListener hostListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            refresh();
        }
    };

    /**
     * updateModel subscribes this listener to each model's moment changes, so moving a moment
     * reposts the notification.
     */
    private EventListener modelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            refresh();
        }
    };
    private NotificationModel currentModel;
    private NotificationModel forecastModel;
    /**
     * Holds the decision of the last refresh. updateModel compares against it to detect a flip.
     */
    private boolean enabled = false;
    /**
     * Location id from the last selection that caused a refresh; the next tap is compared against
     * it.
     */
    private String locationId = null;
    /**
     * Copy of the forecast moment taken after the last selection that changed it.
     */
    private Moment lastMoment = new Moment();
    private ForecastItemReceiver forecastReceiver;

    private class ForecastItemReceiver extends BroadcastReceiver {
        public ForecastItemReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            log("onReceive: intent=%s", intent);
            handleSelection(intent);
        }
    }

    public NotificationController() {
    }

    /**
     * A second call is only logged with a stack trace; it still goes on to rebuild the models and
     * subscribe again.
     */
    public void start() {
        if (currentModel != null) {
            DebugLog.logErrorWithStack("NotificationController.start() called for the second time");
        }
        currentModel = new NotificationModel();
        forecastModel = new NotificationModel();
        refresh();

        LandscapeSettings.getInstance().onChange.add(hostListener);
        DeviceSettings.onChange.add(hostListener);
        Host.getInstance().getAppState().onLocationChange.add(hostListener);

        forecastReceiver = new ForecastItemReceiver();
        Context context = SystemContext.getInstance().getContext();
        Context appContext = context.getApplicationContext();
        // Registered on the application context rather than on any activity.
        appContext.registerReceiver(forecastReceiver, new IntentFilter(ACTION_FORECAST_ITEM_SELECTED));
    }

    private void updateModel(NotificationModel notificationModel, boolean apply) {
        Location location = notificationModel.getLocation();
        location.name = "Notification";
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = notificationModel.getMomentModel();
        // Same rule as refresh: notifications must be allowed, and below API 21 high priority is
        // also required.
        boolean makeEnabled = DeviceSettings.isNotificationsAllowed();
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel < 21) {
            makeEnabled = makeEnabled && DeviceSettings.isHighPriority();
        }
        // Work is done only on a flip. Example: if enabled is false and the settings now allow
        // notifications, the model is subscribed, set to the home id and starts auto-updating. If
        // they are later disallowed, the notification is cancelled, the model unsubscribed and
        // auto-updating stopped.
        if (enabled != makeEnabled) {
            if (!makeEnabled) {
                cancelNotification();
                momentModel.onChange.remove(modelListener);
                current.setAutoUpdate(false);
                forecast.setAutoUpdate(false);
            } else {
                if (apply) {
                    momentModel.onChange.add(modelListener);
                }

                location.setLocationId(Location.ID_HOME);
                // When the debug flag disables weather updates, the model still gets the home id
                // but no auto-update.
                if (!DebugLog.disableWeatherUpdates) {
                    current.metar.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
                    current.setAutoUpdate(true);
                    forecast.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                    forecast.setAutoUpdate(true);
                }
            }
        }
    }

    private void applyForecast() {
        updateModel(forecastModel, true);
    }

    private void applyCurrent() {
        updateModel(currentModel, true);
    }

    private void refresh() {
        boolean makeEnabled = DeviceSettings.isNotificationsAllowed();
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel < 21) {
            makeEnabled = makeEnabled && DeviceSettings.isHighPriority();
        }
        // Order matters: this.enabled still holds the old value while both models are updated, so
        // each sees the same flip. Assigning it first would make both calls see no change.
        applyCurrent();
        applyForecast();
        this.enabled = makeEnabled;
        if (enabled) showNotification();
    }

    private void postNotification(int id, NotificationRenderer renderer) {
        Context context = SystemContext.getInstance().getContext();

        NotificationManager notificationManager;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context);

        // Priority is set only on API 16 and up: maximum with the high-priority setting, minimum
        // otherwise.
        if (Build.VERSION.SDK_INT >= 16) {
            b.setPriority(DeviceSettings.isHighPriority() ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_MIN);
        }
        int visibility = NotificationCompat.VISIBILITY_PUBLIC;
        // Secret visibility applies only on API 21 and up with the private setting; otherwise
        // visibility is public.
        if (DeviceSettings.isPrivateVisibility() && Build.VERSION.SDK_INT >= 21) {
            visibility = NotificationCompat.VISIBILITY_SECRET;
        }
        b.setVisibility(visibility);
        renderer.apply(b);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is kept for the notification body; forecast cells use codes from 1
        // upward.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(pendingIntent);
        b.setAutoCancel(false);
        b.setOnlyAlertOnce(false);
        // Ongoing, so the user cannot swipe it away; it goes only through cancelNotification.
        b.setOngoing(true);
        Notification n = b.build();
        notificationManager.notify(id, n);
    }

    private void showNotification() {
        SimpleNotificationRenderer r = new SimpleNotificationRenderer(currentModel, forecastModel);
        // The expanded forecast needs the home info; it is left out until that has arrived.
        if (DebugLog.debug && forecastModel.getLocation().getInfo() != null) {
            r.setExpanded(true);
            r.setForecastExpanded(true);
        }
        postNotification(NOTIFICATION_ID, r);
    }

    private void cancelNotification() {
        Context context = SystemContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void log(String format, Object...args) {
        String message = String.format(format, args);
        DebugLog.logDebug("NotificationController::" + message);
    }

    private void handleSelection(Intent intent) {
        Bundle extras = intent.getExtras();
        // Broadcasts without a locationId extra are ignored. So is any selection arriving before
        // start has created the models.
        String locationId = extras.getString("locationId");
        if (locationId == null) return;
        String dateString = extras.getString("date");
        Date date = TimeUtil.parseDate(dateString);
        String timeString = extras.getString("time");
        Date time = TimeUtil.parseTime(timeString);

        if (forecastModel == null) return;

        MomentModel momentModel = forecastModel.getMomentModel();
        Moment moment = momentModel.moment;
        boolean changed = false;
        if (date != null) {
            // Example: if the moment shows Monday and Tuesday is tapped, the days differ and
            // setLocalDay marks a change. If the same day is tapped while the moment is in another
            // day part, the moment is reset to that day.
            if (TimeUtil.compareDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(date);
                changed = true;
            }
        } else if (time != null) {
            if (moment.getLocalTimeMs() != time.getTime()) {
                moment.setLocalTime(time);
                changed = true;
            }
        } else if (!moment.isLive()) {
            moment.setLive();
            changed = true;
        }
        // The moment is applied and the model invalidated even when nothing changed.
        moment.apply();
        momentModel.invalidateAll();
        momentModel.apply();

        String resolvedLocationId = Host.getInstance().getModel().getLocationManager().resolveId(this.locationId);
        // Example: a second tap on the same cell changes nothing, and the id matches the stored
        // one (or the stored id resolved by the location manager), so the app opens at that date
        // or time. A first tap only updates the notification.
        if (!changed && (StringUtil.isEqual(this.locationId, locationId) || StringUtil.isEqual(resolvedLocationId, locationId))) {
            openApp(dateString, timeString);
            return;
        }
        this.locationId = locationId;
        lastMoment.assign(moment);
        // refresh reposts the notification with the moved forecast moment.
        this.refresh();
    }

    private void openApp(String date, String time) {
        Context context = SystemContext.getInstance().getContext();

        Intent intent = buildOpenIntent(context, forecastModel, date, time);
        context.startActivity(intent);
    }

    /**
     * Used both by cell intents and by openApp, with the location id taken from the given model.
     * NEW_TASK lets the intent start outside an activity context, and SINGLE_TOP reuses a
     * MainActivity already on top. Null date or time values are still put as extras.
     */
    public static Intent buildOpenIntent(Context context, NotificationModel model, String date, String time) {
        String locationId = model.getLocation().getLocationId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        return intent;
    }
}
