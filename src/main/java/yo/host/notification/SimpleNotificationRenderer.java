/*
 * Fills the notification's collapsed view from the current model. When expanded, it also fills the
 * big view built by the daily forecast row from the forecast model. bindViews picks one of two
 * styles. Version 2, used in legacy mode or for a set of manufacturers matched by name, shows a
 * large tinted background and large icons and sets its own text colors. Version 1 keeps the
 * layout's text colors and tints a circle behind the icon. The tint comes from pickColor in both
 * styles, and the same binding is applied to the forecast view so both views share the header.
 */
package yo.host.notification;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.AndroidSetup;
import rs.lib.SystemContext;
import rs.lib.locale.LocaleManager;
import rs.lib.util.WeatherIconNames;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

public class SimpleNotificationRenderer extends NotificationRenderer {
    private boolean expanded;
    private DailyNotificationRenderer forecastView;

    public SimpleNotificationRenderer(NotificationModel model, NotificationModel forecastModel) {
        super(model);
        Context context = SystemContext.getInstance().getContext();
        forecastView = new DailyNotificationRenderer(context, forecastModel);
    }

    private void bindViews(RemoteViews views) {
        Context context = SystemContext.getInstance().getContext();
        // Case-insensitive manufacturer match that excludes models containing either listed
        // substring; this flag alone is enough to select version 2.
        boolean legacy = Build.MANUFACTURER.toLowerCase().indexOf(("Huawei").toLowerCase()) != -1
                && Build.MODEL.indexOf("Nexus") == -1
                && Build.MODEL.indexOf("Y") == -1;
        int notificationVersion = 1;
        if (AndroidSetup.legacyMode || legacy || Build.MANUFACTURER.toLowerCase().indexOf(("Letv").toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf(("Coolpad").toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf(("asus").toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf(("LeMobile").toLowerCase()) != -1
                || Build.MANUFACTURER.toLowerCase().indexOf(("nubia").toLowerCase()) != -1)
            notificationVersion = 2;

        // -1 means the layout's own color is left untouched.
        int topTextColor = -1;
        int bottomTextColor = -1;

        if (notificationVersion == 2) {
            bottomTextColor = 0xdeffffff;
            topTextColor = 0xdeffffff;
            MomentModel momentModel = model.getMomentModel();
            // bottom text is dimmed unless it is an overcast day
            if (!momentModel.weather.sky.isOvercast() || momentModel.isNight()) {
                bottomTextColor = 0xC0ffffff;
            }
        }

        MomentModel momentModel = model.getMomentModel();
        Weather weather = momentModel.weather;
        String iconName = "ic_yowindow";
        // use condition icon
        int icon = Host.getInstance().getModel().getIconPicker().pickForDayTime(weather, momentModel.isNight());
        if (icon != -1) {
            String prefix = notificationVersion == 2 ? "weather_icons_large_" : "weather_icons_";
            iconName = prefix + WeatherIconNames.getIconSuffix(icon);
        }
        // The icon is hidden (its space kept) only for UNSUPPORTED. The background circle shows
        // only in version 1, and only when the icon shows.
        boolean setIconImage = icon != WeatherIcon.UNSUPPORTED;
        views.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(iconName , "drawable", context.getPackageName()));
        views.setViewVisibility(R.id.weather_icon, setIconImage? View.VISIBLE : View.INVISIBLE);
        boolean setIconBackgroundImage = setIconImage && notificationVersion == 1;
        views.setViewVisibility(R.id.weather_icon_background, setIconBackgroundImage ? View.VISIBLE : View.INVISIBLE);

        Location location = model.getLocation();
        String locationId = location.getLocationId();
        // Without a location id or its info the name shows as "?".
        String locationName = locationId == null || location.getInfo() == null ? "?" : location.getInfo().getName();

        String sky = "";
        // Sky and wind text appear only for weather that is present and unexpired. A description
        // "X" gives a top text of the localized "X", then ". ", then the location name.
        if (weather.have && !weather.isExpired()) {
            String skyDescription = weather.sky.description.getValue();
            if (skyDescription != null && !"".equals(skyDescription)) {
                sky = SkyDescriptionLocale.get(skyDescription) + ". ";
            }
        }
        String topText = sky + locationName;

        String bottomText = "";
        if (weather.have && !weather.isExpired()) {
            // add wind info
            String windInfo = formatWind(weather);
            if (windInfo != null) {
                bottomText = LocaleManager.get("Wind") + " " + windInfo;
            }
        }

        views.setTextViewText(R.id.top, topText);
        if (topTextColor != -1)
            views.setTextColor(R.id.top, topTextColor);
        views.setTextViewText(R.id.bottom, bottomText);
        if (bottomTextColor != -1 )
            views.setTextColor(R.id.bottom, bottomTextColor);
        String temperature = WeatherUtil.formatTemperature(weather, false, true);
        views.setTextViewText(R.id.temperature, temperature);
        // The temperature shares the bottom text color.
        if (bottomTextColor != -1)
            views.setTextColor(R.id.temperature, bottomTextColor);

        int circleColor = pickColor(momentModel);

        boolean useLargeLayout = notificationVersion == 2;
        views.setViewVisibility(R.id.background, useLargeLayout ? View.VISIBLE : View.INVISIBLE);
        if (useLargeLayout) {
            views.setImageViewResource(R.id.background, R.drawable.notification_background);
            // pickColor returns no alpha, so OR-ing 0xff000000 makes the tint fully opaque before
            // it is used as a color filter.
            circleColor |= 0xff000000;
            views.setInt(R.id.background, "setColorFilter", circleColor);
        }
        else {
            views.setImageViewResource(R.id.weather_icon_background, R.drawable.notification_circle_background);
            circleColor |= 0xff000000;
            views.setInt(R.id.weather_icon_background, "setColorFilter", circleColor);
        }
    }

    public RemoteViews createRemoteViews() {
        Context context = SystemContext.getInstance().getContext();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        bindViews(views);
        return views;
    }

    @Override
    public void apply(NotificationCompat.Builder b) {
        RemoteViews views = createRemoteViews();
        b.setContent(views);
        b.setSmallIcon(getIconId());
        if (expanded) {
            // The big view is the forecast row's layout; bindViews fills the same header views
            // inside it.
            RemoteViews bigView = forecastView.buildView();
            bindViews(bigView);
            b.setCustomBigContentView(bigView);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setForecastExpanded(boolean value) {
        // Forwards to the shadows flag, which switches both the daily and hourly rows between base
        // colors and NotificationText colors.
        if (forecastView != null)
            forecastView.setShadowsEnabled(value);
    }
}
