/*
 * Renders a nine-cell strip for the moment's day at three-hour steps from 0:00 to 24:00, each cell
 * with a time label, a temperature and a weather icon. updateViews resets the cells and derives
 * now, the live current cell and the day-part cell from the source's moment. It then gathers one
 * weather value per cell and builds the cells left to right into timeBar_row. When the moment is
 * live, cells before the current one are drawn as past: no label except on the first, no
 * temperature, no icon and no click intent. Subclasses supply click intents and request codes.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rs.lib.SystemContext;
import rs.lib.astro.SunCalc;
import rs.lib.time.Moment;
import rs.lib.time.TimeSource;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitsManager;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;

public abstract class ForecastTimeBarView {
	public static String TAG = "ForecastTimeBarView";
	private final float[] hsv = new float[3];
	private Context context;
	private ForecastDataProvider source;
	private TimeCell[] cells;
	private SunCalc sunCalc;
	/**
	 * Index of the cell holding the live time, or -1 when the moment is not live. Every past, now
	 * and future check compares against it.
	 */
	private int currentIndex;
	/**
	 * The moment's local time. It is set at the start of updateViews and read by every helper
	 * during that pass.
	 */
	private Date now;
	/**
	 * Cell index of now's hour, set only when the moment has no day part and -1 otherwise.
	 */
	private int dayPartIndex = -1;
	private boolean showBackground;
	private YoNumber tempNumber = new YoNumber();
	/**
	 * Scratch date reused by timeForCell, formatTime and setCellClick, each of which overwrites
	 * it. A returned date must be used before the next of those calls.
	 */
	private Date tempDate = new Date();

	public ForecastTimeBarView(Context context, ForecastDataProvider source) {
		this.context = context;
		this.source = source;
		this.sunCalc = new SunCalc();
		// Nine cells cover 0:00 to 24:00 in 3-hour steps; see TimeCell.reset.
		this.cells = new TimeCell[9];
		for (int i = 0; i < 9; i++) {
			this.cells[i] = new TimeCell(i);
		}
	}

	public void updateViews(RemoteViews mainView) {
		// The previous cells are removed so that applying these views over an existing widget
		// replaces them instead of appending.
		mainView.removeAllViews(R.id.timeBar_row);

		this.resetCells();
		Moment m = this.source.getMomentModel().moment;

		this.now = this.source.getMomentModel().moment.getLocalTime();

		this.dayPartIndex = -1;
		// Only when the moment carries no day part is now's hour mapped to a cell.
		boolean isDayPart = m.getDayPart() == null;
		if (isDayPart) {
			float hour = TimeUtil.getHours(this.now);
			this.dayPartIndex = this.hourToIndex(hour);
		}

		this.currentIndex = this.computeCurrentIndex();

		// weather for each time bar cell
		final List<CellWeather> cellWeather = this.buildCellWeather();
		for (int i = 0; i < this.cells.length; i++) {
			this.updateCell(mainView, this.cells[i], i, cellWeather);
		}
	}

	private int computeCurrentIndex() {
		Moment moment = this.source.getMomentModel().moment;
		if (!moment.isLive()) {
			return -1;
		}
		float currentHour = TimeUtil.getHours(TimeUtil.getLocalNow(moment.getTimeZone()));
		return this.hourToIndex(currentHour);
	}

	private void updateCell(RemoteViews mainView, TimeCell cell, int i, final List<CellWeather> cellWeather) {
        RemoteViews cellView = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell);

		this.updateTimeLabel(cellView, i);
		this.updateTemperature(cellView, i);
        this.updateIcon(cellView, i);

		if (this.showBackground) {
			this.updateBackground(cellView, cell, i, this.currentIndex, cellWeather);
		}

        // A cell is lit when now's hour equals its hour exactly, or when it is the 24:00 cell
        // matching dayPartIndex. Lighting only makes the cell highlighted while dayPartIndex is
        // set.
        boolean isNowCell = TimeUtil.getHours(this.now) == this.cells[i].hour;
		boolean isDayPart = this.cells[i].hour == 24 && this.dayPartIndex == i;
		boolean isLight = isDayPart || isNowCell;
		boolean isClickable = isLight && this.dayPartIndex != -1;
		this.setCellBackground(cellView, R.id.cell, i, isClickable);

		this.setCellClick(cellView, i);

		mainView.addView(R.id.timeBar_row, cellView);
	}

	private void setCellClick(RemoteViews cellView, int i) {
		// Past cells get no click. The current cell passes a null date, so no time extra is sent.
		// Later cells pass today's start plus the cell hour. When the moment is not live,
		// currentIndex is -1 and every cell gets a date.
		if (i < this.currentIndex) {
			return;
		}
		Date date = null;
		if (i > this.currentIndex) {
			long todayStart = TimeUtil.getDayStartMs(this.now);
            float hour = this.cells[i].hour;
            // 24:00 would fall on the next day, so one minute less keeps the click on 23:59 of
            // today.
            if (hour == 24) {
                hour -= 1/60f;// make sure it is 59min
            }
			date = this.tempDate;
			this.tempDate.setTime(todayStart + (long)(hour * 3600000f));
		}
		LocationInfo locationInfo = this.source.getLocation().getInfo();
		PendingIntent pi = this.createClickIntent(cellView, locationInfo, date, this.getRequestCode(i));
        cellView.setOnClickPendingIntent(R.id.cell, pi);
	}

	private void updateIcon(RemoteViews cellView, int i) {
		Moment moment = this.source.getMomentModel().moment;

		boolean isNow = i == this.currentIndex;
		// Only the current and later cells look up an icon. Past cells keep iconRes -1 from
		// resetCells and end up hidden.
		if (i >= this.currentIndex) {
			boolean isNight = this.isNight(i);
			String weatherId = null;
			if (moment.isLive() && isNow) {
				weatherId = this.source.getIconPicker().pickWeatherId(this.source.getLocation().weather.current.weather);
			}
			else {
				ForecastWeather forecast = this.source.getLocation().weather.forecast;
				ArrayList<WeatherPoint> pointList = forecast.forecastPoints;
				Date time = this.timeForCell(i);
				int pointIndex = forecast.findForecastPointIndexForGmt(time);
				if (pointIndex != -1) {
					WeatherPoint point = pointList.get(pointIndex);
					weatherId = this.source.getIconPicker().pickWeatherId(point.getWeather());
				}
			}
			// With no weather id the method returns before touching the view, leaving the icon as
			// the layout defines it.
			if (weatherId == null) {
				return;
			}
			cells[i].iconRes = getIconResource(weatherId, isNight);
		}
		// An icon equal to the previous cell's is hidden to avoid repeats, except on the current
		// cell. This reads cells[i - 1].iconRes, so cells must be updated in ascending order
		// within one pass.
		if (cells[i].iconRes == -1 || (!isNow && i > 0 && cells[i].iconRes == cells[i - 1].iconRes)) {
			cellView.setViewVisibility(R.id.i, View.INVISIBLE);
		}
		else {
            cellView.setViewVisibility(R.id.i, View.VISIBLE);
            cellView.setImageViewResource(R.id.i, this.cells[i].iconRes);
            cellView.setInt(R.id.i, "setColorFilter", this.getIconColor());
		}
	}

	private Date timeForCell(int i) {
		Moment moment = this.source.getMomentModel().moment;
		// The cell hour on today's local date is converted to a GMT instant by subtracting the
		// zone offset. With offset 2, the 18:00 cell gives today's start plus 16 hours. The result
		// is tempDate, which the next call overwrites.
		long todayStart = TimeUtil.getDayStartMs(this.now);
		long zoneOffset = (long)(moment.getTimeZone() * 3600000f);
		this.tempDate.setTime(todayStart + (long)(this.cells[i].hour * 3600000f) - zoneOffset);
		return this.tempDate;
	}
	
	private boolean isNight(int i) {
		LocationInfo locationInfo = this.source.getLocation().getInfo();
		this.sunCalc.setTime(this.timeForCell(i));
		// The cell counts as night when the sun is below the horizon at the location at that
		// cell's time.
		return this.sunCalc.getSunPosition(locationInfo.getEarthPosition()).altitude < 0.0;
	}

	private void updateTemperature(RemoteViews cellView, int i) {
		Moment moment = this.source.getMomentModel().moment;
		float temperature = Float.NaN;
		// A live current cell uses the observed temperature, or NaN when expired. Live past cells
		// stay NaN. Every other case asks the forecast, which may also give NaN. NaN hides the
		// text but keeps its space.
		if (moment.isLive() && i == currentIndex) {
			// current temperature for the now cell
			yo.lib.model.weather.model.Weather weather = this.source.getLocation().weather.current.weather;
			temperature = weather.temperature.value;
            if (weather.isExpired()) {
                temperature = Float.NaN;
            }
		}
		else if (moment.isLive() && i < this.currentIndex) {
			// no temperature for cells in the past
		}
		else {
			temperature = this.source.getLocation().weather.forecast.findTemperatureForGmt(this.timeForCell(i));
		}
		if (!Float.isNaN(temperature)) {
			cellView.setTextViewText(R.id.t, this.formatTemperature(temperature));
            cellView.setTextColor(R.id.t, this.getTextColor());
            cellView.setViewVisibility(R.id.t, View.VISIBLE);
		}
		else {
            cellView.setViewVisibility(R.id.t, View.INVISIBLE);
		}
	}

	private void updateTimeLabel(RemoteViews cellView, int i) {
		float hour = this.indexToHour(i);
		String s = this.formatTime(hour);
		// Past cells lose their label except cell 0, which keeps the strip's start time. The
		// current cell shows a filled circle instead of a time. An empty label removes the view
		// from layout.
		if (i < this.currentIndex && i > 0) {
			s = "";
		}
		if (i == this.currentIndex) {
			s = "\u25CF";
		}
        cellView.setViewVisibility(R.id.time, !"".equals(s) ? View.VISIBLE : View.GONE);
        cellView.setTextViewText(R.id.time, s);
        cellView.setTextColor(R.id.time, this.getTextColor());
	}

	private List<CellWeather> buildCellWeather() {
		List<CellWeather> weather = new ArrayList<CellWeather>();

		Moment moment = this.source.getMomentModel().moment;
		Date todayStart = this.now;
		float timezoneOffsetHours = moment.getTimeZone();

		// Minutes, seconds and milliseconds are cleared so each cell starts on the hour. Setting
		// HOUR_OF_DAY to 24 on a lenient Calendar moves to midnight of the next day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(todayStart);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);

		for (int i = 0; i < cells.length; i++) {
			int hour = (int)cells[i].hour;
			cal.set(Calendar.HOUR_OF_DAY, hour);
			Date localDate = cal.getTime();
            Date date = TimeUtil.localToGmt(localDate, timezoneOffsetHours);
            Weather hourWeather = null;
			Location location = this.source.getLocation();
			// The current cell uses the observed weather and other cells use the gradient lookup.
			// Past cells that find nothing fall back to the nearest forecast point, then to the
			// current weather, so their background still has weather to blend.
			if (i == this.currentIndex) {
				hourWeather = location.weather.current.weather;
			}
			else {
				hourWeather = ForecastGradients.getWeatherForDate(location.weather.forecast, date);
				if (hourWeather == null && i < this.currentIndex) {
					hourWeather = this.findWeather(location.weather.forecast, date);
					if (hourWeather == null) {
						hourWeather = location.weather.current.weather;
					}
				}
			}

			CellWeather dayInfo = new CellWeather(hourWeather);
			weather.add(dayInfo);			
		}
		return weather;
	}

    private void updateBackground(RemoteViews cellView, TimeCell cell, int index, int currentIndex, final List<CellWeather> cellWeather) {
        RemoteViews bgView = buildBackground(index, currentIndex, cellWeather);
        cellView.removeAllViews(R.id.background_holder);
        cellView.addView(R.id.background_holder, bgView);
    }

    /**
     * When no point contains the time, the list is scanned in order. A point containing the time
     * wins. Otherwise the first point starting after it is compared with the previous one by gap,
     * and ties go to the earlier point. For example, with the previous point ending at 12:00, the
     * next starting at 15:00 and a time of 13:00, the gaps are 1h and 2h, so the previous point
     * wins. A time after every point returns null.
     */
    private Weather findWeather(ForecastWeather forecast, Date time) {
		ArrayList<WeatherPoint> pointList = forecast.forecastPoints;
		Weather weather = forecast.findWeatherForGmt(time);
		if (weather == null) {
			int n = 0;
			WeatherPoint prevDay = null;
			while (n < pointList.size()) {
				WeatherPoint currDay = pointList.get(n);
				if ((time.equals(currDay.getStart()) || time.after(currDay.getStart())) && (time.equals(currDay.getEnd()) || time.before(currDay.getEnd()))) {
					return currDay.getWeather();
				}
				if (time.before(currDay.getStart())) {
					if (prevDay == null) {
						return currDay.getWeather();
					}
					long toPrevDay = time.getTime() - prevDay.getEnd().getTime();
					long toCurrDay = currDay.getStart().getTime() - time.getTime();
					return (toPrevDay <= toCurrDay) ? prevDay.getWeather() : currDay.getWeather();
				}
				prevDay = currDay;
				++n;
			}
		}
		return weather;
	}

    /**
     * Past cells copy the current cell's sky on both edges, so the past reads as one block. The
     * current cell is solid on the left and blends right into the next cell. Later cells blend on
     * both sides. Missing weather counts as sky state 1. With nowIndex -1, every cell takes the
     * last branch.
     */
    protected RemoteViews buildBackground(int i, int nowIndex, List<CellWeather> cellWeather) {
        RemoteViews cellView = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);

        int backgroundDrawable;
        int leftEdgeDrawable;
        int rightEdgeDrawable;

		boolean isLeftOfNow = i < nowIndex;
		boolean isNow = i == nowIndex;
		if (isLeftOfNow) {
            CellWeather cw = cellWeather.get(nowIndex);
            int skyState = cw.weather == null ? 1 :
                    ForecastGradients.getSkyState(cw.weather);
            backgroundDrawable = ForecastGradients.getGradientForCombination(skyState, true, skyState, true);

            leftEdgeDrawable = backgroundDrawable;
            rightEdgeDrawable = backgroundDrawable;
        }
        else if (isNow) {
            CellWeather cw = cellWeather.get(i);
            int skyState = cw.weather == null ? 1 :
                    ForecastGradients.getSkyState(cw.weather);

            backgroundDrawable = ForecastGradients.getGradientForCombination(skyState, true, skyState, true);

            leftEdgeDrawable = backgroundDrawable;
            rightEdgeDrawable = rightEdgeDrawable(skyState, i, cellWeather);
        }
        else {
            CellWeather cw = cellWeather.get(i);
            int skyState = cw.weather == null ? 1 :
                    ForecastGradients.getSkyState(cw.weather);
            leftEdgeDrawable = leftEdgeDrawable(skyState, i, cellWeather);
            rightEdgeDrawable = rightEdgeDrawable(skyState, i, cellWeather);
        }
        cellView.setInt(R.id.left, "setBackgroundResource", leftEdgeDrawable);
        cellView.setInt(R.id.right, "setBackgroundResource", rightEdgeDrawable);
        return cellView;
    }

    /**
     * The last cell has no right neighbour and uses its own gradient; any other cell blends from
     * its state into the next cell's.
     */
    @DrawableRes
    private int rightEdgeDrawable(int skyState, int i, List<CellWeather> weatherList) {
        int rightEdgeDrawable;

        if (i == weatherList.size() - 1) {
            rightEdgeDrawable = ForecastGradients.getGradientDrawable(skyState);
        } else {
            CellWeather cw = weatherList.get(i + 1);
            int nextSkyState = cw.weather == null ? 1 : ForecastGradients.getSkyState(cw.weather);
            rightEdgeDrawable = ForecastGradients.getGradientForCombination(skyState, true, nextSkyState, false);
        }
        return rightEdgeDrawable;
    }

    /**
     * Cell 0 has no left neighbour and uses its own gradient; any other cell blends from the
     * previous cell's state into its own.
     */
    @DrawableRes
    private int leftEdgeDrawable(int skyState, int i, List<CellWeather> weatherList) {
        int leftEdgeDrawable;
        if (i == 0) {
            leftEdgeDrawable = ForecastGradients.getGradientDrawable(skyState);
        } else {
            CellWeather cw = weatherList.get(i - 1);
            int prevSkyState = cw.weather == null ? 1 : ForecastGradients.getSkyState(cw.weather);
            leftEdgeDrawable = ForecastGradients.getGradientForCombination(prevSkyState, false, skyState, true);
        }
        return leftEdgeDrawable;
    }

    protected int getTextColor() {
        return 0xCCFFFFFF;
    }

	protected int getIconColor() {
		return 0xFFffffff;
	}

	protected void setCellBackground(RemoteViews cellView, int id, int i, boolean clickable) {
		float alpha = Host.getInstance().getModel().getWidgetModel().getBackgroundAlpha();
		// When the moment is not live, cells other than the current one get an alpha of at least
		// 0.37. A clickable cell overrides both alpha and color, to 0.8 (204 of 255) in the
		// highlight color.
		if (i != this.currentIndex && !this.source.getMomentModel().moment.isLive() && alpha < 0.37f) {
			alpha = 0.37f;
		}
		int bgColor = 0x3D5161;
		if (clickable) {
            alpha = 0.8f;
            bgColor = 0x117EB1;
        }
		
		cellView.setImageViewResource(id, R.drawable.widget_rect_background);
		cellView.setInt(id, "setAlpha", (int)(alpha * 255));
		cellView.setInt(id, "setColorFilter", bgColor | 0xFF000000);
	}

	private String formatTemperature(float temperature) {
		String text = UnitsManager.getInstance().formatValue("temperature", temperature, false);
		if (!UnitsManager.getInstance().getUnitSystem().hasDegreeSign()) {
			text += "\u00B0";
		}
		return text;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * The time extra is only added when a date is given, which matches the null date passed for
	 * the current cell.
	 */
	protected void putExtras(Intent intent, LocationInfo info, Date date) {
		intent.putExtra("locationId", info.getId());
		if (date != null) {
			intent.putExtra("time", TimeUtil.serialize(date));
		}
	}

    /**
     * Writes the hour into tempDate and formats it. In 24-hour mode the 24:00 cell is forced to
     * read "24:00". In 12-hour mode whole hours drop the minutes and show only the hour plus
     * am/pm.
     */
    private String formatTime(float hour) {
		TimeSource timeSource = SystemContext.getInstance().getTimeSource();
		Date time = this.tempDate;
		TimeUtil.setHours(time, hour);
		String formatted = timeSource.format(time, false, true);
		if (timeSource.is24Hour()) {
			if (hour == 24) {
				formatted = "24:00";
			}
		}
		else {
			if (time.getMinutes() == 0) {
				formatted = timeSource.formatHour(time) + timeSource.formatAmPm(time);
			}
		}
		return formatted;
	}

    private int getIconResource(String weatherId, boolean isNight) {
		int iconRes = -1;
		if (weatherId != null) {
			int iconIndex = this.source.getIconPicker().convertForDayTime(weatherId, isNight);
			if (iconIndex != -1) {
				// The converter's index is an offset from weather18 among the drawables; -1 from
				// it means no icon, and -1 is returned.
				iconRes = R.drawable.weather18 + iconIndex;
			}
		}
		return iconRes;
	}

	private int hourToIndex(float hour) {
		// Hours are scaled by 9/25 and truncated. 14:00 gives 5.04, which is cell 5 (15:00); 24:00
		// gives 8.64, which is cell 8; 2:00 gives cell 0.
		float index = hour / 25 * 9;
		return (int)index;
	}

	private float indexToHour(int i) {
		// Spacing of the cells: index 3 gives 9 hours and index 8 gives 24.
		return i / (9 - 1f) * 24;
	}

	/**
	 * Per-cell state reused across updates. reset keeps the index and recomputes the hour as the
	 * index times 3.
	 */
	private static class TimeCell {
		public float temperature;
		public int iconRes;
		float hour;
		String label;
		int index;

		public TimeCell(int index) {
			this.temperature = Float.NaN;
			this.iconRes = -1;
			this.hour = 0;
			this.label = "";
			this.index = 0;
			this.index = index;
			this.reset();
		}

		public void reset() {
			this.iconRes = -1;
			this.hour = index * 24f / 8;
			this.temperature = Float.NaN;
			this.label = "";
		}
	}

	/**
	 * Holds the weather chosen for one cell, possibly null, which the background code treats as
	 * sky state 1.
	 */
	private static class CellWeather {
		private Weather weather;

		public CellWeather(Weather weather) {
			this.weather = weather;
		}
	}

	private void resetCells() {
		// Clears icons from the last pass, since updateIcon relies on past cells keeping -1.
		for (int i = 0; i < 9; i++) {
			this.cells[i].reset();
		}
	}

	/**
	 * Gradient backgrounds are built only while this is set. A change takes effect on the next
	 * updateViews.
	 */
	public void setShowBackground(boolean v) {
		this.showBackground = v;
	}

	public boolean isShowBackground() {
		return this.showBackground;
	}

    protected abstract PendingIntent createClickIntent(RemoteViews cellView, LocationInfo locationInfo, Date date, int requestCode);

    protected abstract int getRequestCode(int index);

    public void setSource(ForecastDataProvider source) {
        this.source = source;
    }
}
