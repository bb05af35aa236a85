/*
 * Builds the remote views for a ten-day forecast row. buildView inflates the subclass layout,
 * clears forecast_row1 and appends one cell per day, then has the time bar fill the same root
 * view. Cell 0 shows the live day with the location name. Each later cell shows a weekday, a
 * temperature interpolated at 15:00 and an icon, all read from the source's location and moment.
 * During a build, rowViews and todayIndex record the cells and the one matching the moment's day,
 * so neighbour shadows can be drawn afterwards. Subclasses supply the layout, click intents and
 * request codes, and may override the colors.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitsManager;

import yo.app.R;
import yo.host.Host;
import yo.host.notification.DailyNotificationRenderer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIconPicker;

public abstract class ForecastRowBuilder {
	/**
	 * Weekend text color with no alpha byte; getDayColor ORs in 0xFF000000 so it is drawn opaque.
	 */
	protected static int dayColor = 0xF7665E;
	/**
	 * Index of the cell whose day matches the moment, or -1. It is reset at the start of each
	 * buildView and read by applyShadows, so it only means something during a build.
	 */
	private int todayIndex = -1;
	private final float[] hsv = new float[3];
	private ForecastSource source;
	/**
	 * Day cells in row order, kept for one build so applyShadows can reach a neighbour. Its index
	 * equals dayIndex because populateDay appends cells in order.
	 */
	private List<RemoteViews> rowViews;
	private final Context context;
	private ForecastTimeBarView timeBar;
	private boolean shadowsEnabled;

	public ForecastRowBuilder(Context context, ForecastSource source, ForecastTimeBarView timeBar) {
		this.context = context;
		this.source = source;
		this.timeBar = timeBar;
	}

	protected Context getContext() {
		return context;
	}

	public RemoteViews buildView() {
		RemoteViews mainView = new RemoteViews(context.getPackageName(), this.getLayoutId());
        // The old day cells are removed first, so that when these views are applied over an
        // existing widget they replace the previous cells instead of being added after them.
        mainView.removeAllViews(R.id.forecast_row1);
		this.rowViews = new ArrayList<>(10);
		this.todayIndex = -1;

		int days = 10;
		for (int i = 0; i < days; i++) {
			populateDay(mainView, i);
		}

		// Shadows depend on todayIndex, which is only known after every day has been populated.
		if (shadowsEnabled) {
            applyShadows();
        }

		// The time bar adds its own cells to the same root view after the day cells are in place.
		this.timeBar.updateViews(mainView);

		// The cells already live inside mainView, so the per-build list is emptied once shadows
		// are done.
		this.rowViews.clear();
		return mainView;
	}

    private void applyShadows() {
        // no selected day, nothing to shade
        if (todayIndex == -1) {
            return;
        }
        // Shadows go on the cells next to the current day, and an edge cell has only one
        // neighbour. The value 9 is the last of the ten cells built by buildView. For example,
        // todayIndex 4 shades the right edge of cell 3 and the left edge of cell 5.
        if (todayIndex == 0) {
            rowViews.get(todayIndex + 1).setInt(R.id.left_shadow, "setBackgroundResource", R.drawable.day_cell_left_shadow);
        }
        else if (todayIndex == 9) {
            rowViews.get(todayIndex - 1).setInt(R.id.right_shadow, "setBackgroundResource", R.drawable.day_cell_right_shadow);
        }
        else {
            rowViews.get(todayIndex - 1).setInt(R.id.right_shadow, "setBackgroundResource", R.drawable.day_cell_right_shadow);
            rowViews.get(todayIndex + 1).setInt(R.id.left_shadow, "setBackgroundResource", R.drawable.day_cell_left_shadow);
        }
    }

	private void populateDay(RemoteViews mainView, int dayIndex) {
		Location location = source.getLocation();
		String locationId = location.getResolvedId();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);

		// now is the calendar day that later cells count from, while nowTime is compared against
		// each cell to find the current day.
		Date now = this.source.getMomentModel().moment.getLocalDate();
		Moment moment = source.getMomentModel().moment;
		Date nowTime = moment.getLocalTime();
		Date dayTimeGmt = new Date();

        // Cell 0 always takes the live layout whatever the moment. isNow separately records
        // whether it is the current day, which for cell 0 means the moment is live.
        boolean isToday = dayIndex == 0;
        int layoutId = isToday ? R.layout.forecast_live_day_cell_layout : R.layout.forecast_day_cell_layout;
        RemoteViews dayView = new RemoteViews(context.getPackageName(), layoutId);

		boolean isNow = false;
		if (isToday) {
            populateToday(dayView, locationInfo);
            isNow = moment.isLive();
		}
		else {
			long dayStart = TimeUtil.getDayStartMs(now);
			// 15:00 of the day
			dayTimeGmt.setTime(dayStart + 15 * 3600000L + dayIndex * TimeUtil.DAY_MS);
			populateDayWeather(dayView, locationInfo, dayIndex, dayTimeGmt);
			// A later cell can also match when the moment points at another day. The last matching
			// cell wins todayIndex.
			isNow = TimeUtil.compareDays(dayTimeGmt, nowTime) == 0;
		}

		if (isNow) {
			todayIndex = dayIndex;
		}

		// Cell 0 passes a null date to the subclass and later cells pass their 15:00 instant.
		PendingIntent pendingIntent;
        if (isToday) {
            pendingIntent = createClickIntent(dayView, isNow, locationInfo, null, getRequestCode(dayIndex));
        } else {
            pendingIntent = createClickIntent(dayView, isNow, locationInfo, dayTimeGmt, getRequestCode(dayIndex));
        }

		// With shadows enabled, the cell is tinted by its weather and gets a bottom shadow.
		// Without them, it gets the flat translucent background.
		if (shadowsEnabled) {
            applyDayBackground(dayView, dayIndex, isNow, isToday, location, dayTimeGmt);
			dayView.setOnClickPendingIntent(R.id.day_container, pendingIntent);
		}
		else {
            setCellBackground(dayView, R.id.day, dayIndex, isNow);
            dayView.setOnClickPendingIntent(R.id.day_container, pendingIntent);
		}

		mainView.addView(R.id.forecast_row1, dayView);
        rowViews.add(dayView);
	}

    private void populateToday(RemoteViews dayView, LocationInfo locationInfo) {
        dayView.setTextViewText(R.id.today_name, LocaleManager.get("Today"));
        dayView.setTextColor(R.id.today_name, this.getDayColor(locationInfo.getTime()));
        dayView.setViewVisibility(R.id.today_name, View.VISIBLE);
        dayView.setTextViewText(R.id.location_name, locationInfo.getName());
        dayView.setTextColor(R.id.location_name, this.getTextColor());
        // The location name is removed from layout when this builder is also a
        // DailyNotificationRenderer.
        dayView.setViewVisibility(R.id.location_name, (this instanceof DailyNotificationRenderer) ?
                View.GONE : View.VISIBLE);
    }

    private int getIconResource(Weather weather, boolean isNight) {
        // The picker gives an offset into the weather icon drawables starting at weather18, or -1,
        // which is returned unchanged.
        int iconRes = new WeatherIconPicker().pickForDayTime(weather, isNight);

        if (iconRes != -1) {
            iconRes += R.drawable.weather18;
        } else {
            iconRes = -1;
        }
        return iconRes;
    }

    private String formatTemperature(YoNumber dayTemperature, boolean isExpired) {
        // The result is "?" when the forecast is expired or the number carries an error. Otherwise
        // it is the unit-formatted value, with a degree sign added when the unit system has none.
        String temperature = "?";
        float t = dayTemperature.getValue();
        if (dayTemperature != null && !isExpired && dayTemperature.error == null) {
            temperature = UnitsManager.getInstance().formatValue("temperature", t, false);
            if (!UnitsManager.getInstance().getUnitSystem().hasDegreeSign()) {
                temperature += "\u00b0";
            }
        }
        return temperature;
    }

    private void populateDayWeather(RemoteViews dayView, LocationInfo locationInfo, int dayIndex, Date dayTimeGmt) {
        Location location = source.getLocation();

        ForecastWeather forecast = location.weather.forecast;

        YoNumber dayTemperature = null;
        float timezoneOffsetHours = location.getInfo().getTimeZone();
        Date noon = TimeUtil.copy(dayTimeGmt);
        TimeUtil.trimToDay(noon);
        // This moves the trimmed day start to 15:00 local time as a GMT instant. A zone offset of
        // 3 hours adds 12 hours; an offset of -5 adds 20.
        long newTime = noon.getTime() + (long) ((15 - timezoneOffsetHours) * 3600000f);
        noon.setTime(newTime);
        WeatherPoint point = forecast.findForecastPointForGmt(noon);
        if (point != null) {
            Weather weather = point.getWeather();
            dayTemperature = new YoNumber();
            dayTemperature.setValue(weather.temperature.getValue());
            if (point.getNext() != null) {
                float elapsed = (float) (noon.getTime() - point.getStart().getTime());
                float duration = (float) (point.getEnd().getTime() - point.getStart().getTime());
                // The temperature is blended linearly toward the next point's by how far the
                // instant lies into this point. A point from 12:00 to 18:00 gives mu 0.5 at 15:00.
                float mu = elapsed / duration;
                dayTemperature.interpolate(point.getNext().getWeather().temperature, mu);
            }
            // The first five day cells stay visible even without data. Later cells are removed
            // unless their weather is present.
            boolean visible = dayIndex < 5 || (weather != null && weather.have);
            dayView.setViewVisibility(R.id.day, visible ? View.VISIBLE : View.GONE);
            if (weather != null) {
                String day = TimeUtil.formatDate(dayTimeGmt, LocaleManager.getWeekdayFormat(LocaleManager.getLang()));
                dayView.setTextColor(R.id.day_name, this.getDayColor(dayTimeGmt));
                dayView.setTextViewText(R.id.day_name, day);
                dayView.setTextViewText(R.id.day_temperature, formatTemperature(dayTemperature, weather.isExpired()));
                dayView.setTextColor(R.id.day_temperature, this.getDimTextColor());

                // For expired or missing weather the icon is made invisible, so its slot still
                // takes space and the cells stay aligned.
                boolean iconVisible = weather.have && (weather.isExpired() == false);
                dayView.setViewVisibility(R.id.day_weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
                if (iconVisible) {
                    int iconRes = getIconResource(weather, false);
                    dayView.setImageViewResource(R.id.day_weather_icon, iconRes);
                    dayView.setInt(R.id.day_weather_icon, "setColorFilter", this.getIconColor());
                }
            }
        }
    }

	protected int getTextColor() {
		return 0xFFffffff;
	}

	protected int getDayColor(Date date) {
		// Weekend days use dayColor and other days white; either way the alpha byte is forced to
		// fully opaque.
		return (TimeUtil.isWeekend(date) ? dayColor : 0xFFffffff) | 0xFF000000;
	}

	protected int getDimTextColor() {
		return 0xCCFFFFFF;
	}

	protected int getIconColor() {
		return 0xFFffffff;
	}

	/**
	 * Current-day cells get a lighter color. Except for cell 0, they also get an alpha of at least
	 * 0.37, so they stand out even when the widget alpha setting is low; 0.37 becomes 94 of 255.
	 */
	protected void setCellBackground(RemoteViews cellView, int id, int i, boolean isNow) {
		float alpha = Host.getInstance().getModel().getWidgetModel().getBackgroundAlpha();
		int bgColor = 0x02192E;
        if (isNow) {
			bgColor = 0x3D5161;
			if (i != 0 && alpha < 0.37f) {
				alpha = 0.37f;
			}
		}

		cellView.setImageViewResource(id, R.drawable.widget_rect_background);
		cellView.setInt(id, "setAlpha", (int)(alpha * 255));
		cellView.setInt(id, "setColorFilter", bgColor | 0xFF000000);
	}

    /**
     * For later days the weather is looked up at dayTimeGmt, converted with the moment's zone
     * offset; cell 0 uses the current weather instead. Every cell that is not the current day gets
     * a bottom shadow.
     */
    protected void applyDayBackground(RemoteViews dayView, int dayIndex, boolean isNow, boolean isToday, Location location, Date dayTimeGmt) {
        Weather weather;
        if (!isToday) {
            float timezoneOffsetHours = source.getMomentModel().moment.getTimeZone();
            Date noon = TimeUtil.copy(dayTimeGmt);
            Date noonLocal = TimeUtil.localToGmt(noon, timezoneOffsetHours);
            weather = ForecastGradients.getWeatherForDate(location.weather.forecast, noonLocal);
        }
        else {
            weather = location.weather.current.weather;
        }

        dayView.setInt(R.id.day_parent, "setBackgroundColor", 0xFF000000 | ForecastGradients.getBackgroundColor(weather));
        if (!isNow) {
            dayView.setInt(R.id.bottom_shadow, "setBackgroundResource", R.drawable.day_cell_bottom_shadow);
        }
    }

	/**
	 * This switches populateDay and buildView between weather-tinted cells with neighbour shadows
	 * and the flat background. Overrides must call super so the flag still changes. The change
	 * takes effect on the next buildView.
	 */
	@CallSuper
	public void setShadowsEnabled(boolean enabled) {
		shadowsEnabled = enabled;
	}

	protected abstract PendingIntent createClickIntent(RemoteViews dayView, boolean isNow, LocationInfo locationInfo, Date date, int requestCode);

	public void setSource(ForecastSource source) {
		this.source = source;
	}

	public void setTimeBar(ForecastTimeBarView timeBar) {
		this.timeBar = timeBar;
	}

	protected abstract int getRequestCode(int dayIndex);

    @LayoutRes
    protected abstract int getLayoutId();

	public boolean isShadowsEnabled() {
		return shadowsEnabled;
	}
}
