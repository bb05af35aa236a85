/*
 * Binds each widget provider as a launcher would, through Robolectric's AppWidgetManager shadow,
 * then checks the views, text sizes and click intents that the providers render. start() writes
 * the location, current weather and forecast files for one location id, sets the home id and the
 * time source, and narrows each provider's manifest filter; stop() stops the server and resets
 * YoServer.url. Widget views fill in asynchronously, so every test waits with waitForText before
 * reading them. options() sends new size options to make a provider choose another layout, and
 * png() renders a widget to an image file.
 */
package yo.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeSource;
import rs.lib.time.TimeUtil;
import yo.app.R;
import yo.host.Host;
import yo.host.HostEvent;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.ui.weather.WeatherIcon;
import yo.server.LocalServer;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7's widgets, bound as a launcher binds them and fed by the local server stand-in (the home
 * location Saint Petersburg, zone +3: current 21.5° partly cloudy; a 3-hour forecast over twelve
 * days, 15:00 at 15°). Each job test writes the widget as target/widgets/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created when the test instance is constructed, from the same Application the tests broadcast
     * to.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void start() throws Exception {
        server = new LocalServer(data.getRoot(), 0);
        YoServer.url = server.getUrl();
        write("locations", "{\"id\":\"498817\",\"name\":\"Saint Petersburg\",\"country\":\"Russia\",\"timeZone\":3,\"latitude\":59.9386,\"longitude\":30.3141}");
        current(21.5f);
        // Point i covers the three hours starting 3i − 27 hours after the day start. The
        // temperature cycles 10 to 17 every 8 points, which is one day of three-hour points, and
        // the clouds switch between clear and overcast every 8 points. For example, i = 5 starts
        // 12 hours before the day start at 15°, and each 24 hours later at 15° again.
        long start = TimeUtil.getDayStartMs(new Date()) - 27 * 3600000L;
        StringBuilder f = new StringBuilder("{\"points\":[");
        for (int i = 0; i < 96; i++) {
            f.append(i == 0 ? "" : ",").append("{\"start\":\"").append(TimeUtil.serialize(new Date(start + i * 3 * 3600000L)))
                    .append("\",\"end\":\"").append(TimeUtil.serialize(new Date(start + (i + 1) * 3 * 3600000L)))
                    .append("\",\"temperature\":").append(10 + i % 8).append(",\"clouds\":\"").append(i / 8 % 2 == 0 ? "clear" : "overcast").append("\"}");
        }
        write("forecast", f.append("]}").toString());
        // The home id must match the 498817 files written above for any weather to load.
        Host.getInstance().getModel().getLocationManager().setHomeId("498817");
        // A TimeSource built the same way formats the times that the tests compare against.
        SystemContext.getInstance().setTimeSource(new TimeSource(true));
        // Robolectric hands an explicit broadcast to every manifest receiver whose filter takes its
        // action, Android to the named one alone: each provider keeps a filter only its name matches.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof WidgetProvider) w.intentFilter = new IntentFilter(w.broadcastReceiver.getClass().getName());
        }
    }

    @After
    public void stop() {
        server.stop();
        YoServer.url = "http://127.0.0.1:8470";
    }

    private void current(float t) throws Exception {
        write("current", "{\"temperature\":" + t + ",\"humidity\":65,\"pressure\":1013,\"clouds\":\"partlyCloudy\",\"description\":\"Partly cloudy\","
                + "\"wind\":{\"speed\":5,\"gusts\":9,\"direction\":315},\"updateTime\":\"" + TimeUtil.serialize(new Date(System.currentTimeMillis() - 600000)) + "\"}");
    }

    private void write(String folder, String json) throws Exception {
        File dir = new File(data.getRoot(), folder);
        dir.mkdirs();
        // Every folder gets a file named 498817.json only, so no other location id has data to
        // serve.
        Files.write(new File(dir, "498817.json").toPath(), json.getBytes("UTF-8"));
    }

    private <T extends View> T view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        TextView v = view(widget, id);
        // Returns null while the view is absent, so waitForText keeps polling instead of failing.
        return v == null ? null : v.getText().toString();
    }

    private static String text(ViewGroup row, int cell, int id) {
        return ((TextView) row.getChildAt(cell).findViewById(id)).getText().toString();
    }

    private float size(int widget, int id) {
        return ((TextView) view(widget, id)).getTextSize();
    }

    private void waitForText(final int widget, final int id, final String text) throws Exception {
        // Polls up to 200 rounds of idle plus 50 ms sleep, about ten seconds, then asserts so that
        // a failure shows the last text seen.
        for (int i = 0; i < 200 && !text.equals(text(widget, id)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, text(widget, id));
    }

    private void options(int widget, Class<?> provider, int minWidth, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        // The options are stored in the manager and also carried in the broadcast, so the provider
        // sees the new size either way. The main looper is idled so that the redraw has happened
        // before the caller reads the views.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void png(int widget, String name, int width, int height) throws Exception {
        View v = widgets.getViewFor(widget);
        // Measures and lays out at exact pixel sizes, then draws over an opaque slate background.
        // The output path is relative to the working directory.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF607D8B);
        v.draw(c);
        new File("target/widgets").mkdirs();
        FileOutputStream out = new FileOutputStream("target/widgets/" + name + ".png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void miniShowsNameTemperatureIconAndOpensTheApp() throws Exception {
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // The current 21.5 is shown rounded, as 22°.
        waitForText(id, R.id.temperature, "22\u00b0");
        assertEquals("Saint Petersburg", text(id, R.id.location_name));
        ImageView icon = view(id, R.id.weather_icon);
        assertNotNull(icon.getDrawable());
        png(id, "mini", 160, 110);
        view(id, R.id.widget_background).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("open", open.getAction());
        assertEquals(yo.app.activity.MainActivity.class.getName(), open.getComponent().getClassName());
        // The widget opens the app for "#home" rather than the numeric home id.
        assertEquals("#home", open.getStringExtra("locationId"));
    }

    @Test
    public void nanoTakesTheTallerLayoutFrom58dp() throws Exception {
        int id = widgets.createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        // The layout is horizontal at the default size, stays horizontal at height 57, and turns
        // vertical from 58.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(id, R.id.temperature).getParent()).getOrientation());
        options(id, NanoWidgetProvider.class, 70, 57);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(id, R.id.temperature).getParent()).getOrientation());
        options(id, NanoWidgetProvider.class, 70, 58);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view(id, R.id.temperature).getParent()).getOrientation());
        assertEquals("22\u00b0", text(id, R.id.temperature));
        png(id, "nano", 110, 90);
    }

    @Test
    public void inspectorShowsTheWeatherDetailsAndLine4Above130dp() throws Exception {
        int id = widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        assertEquals("22\u00b0", text(id, R.id.temperature));
        // The wind text comes from speed 5 and gusts 9 as a range, with direction 315 shown as NW.
        assertEquals("5-9 m/s NW", text(id, R.id.wind));
        assertEquals("Partly cloudy", text(id, R.id.description));
        assertEquals("1013 hPa", text(id, R.id.pressure));
        // The current file has no feels-like or dew-point field, so these two values come from the
        // widget's own calculation on the served weather.
        assertEquals("19\u00b0", text(id, R.id.feels_like));
        assertEquals("65%", text(id, R.id.humidity));
        assertEquals("15\u00b0", text(id, R.id.dew_point));
        assertTrue(text(id, R.id.update_time).matches("\\d+:\\d\\d"));
        assertTrue(text(id, R.id.sunrise).matches("\\d+:\\d\\d") && text(id, R.id.sunset).matches("\\d+:\\d\\d"));
        assertEquals(View.GONE, view(id, R.id.line4).getVisibility());
        options(id, InspectorWidgetProvider.class, 250, 140);
        assertEquals(View.VISIBLE, view(id, R.id.line4).getVisibility());
        assertEquals(22f, size(id, R.id.temperature), 0);
        options(id, InspectorWidgetProvider.class, 250, 145);
        assertEquals(32f, size(id, R.id.temperature), 0);
        assertEquals("Saint Petersburg", text(id, R.id.location_name));
        png(id, "inspector", 320, 145);
    }

    @Test
    public void forecastShowsTenDaysAndTheTimeBarAndAClickSelectsADayOrAnHour() throws Exception {
        int id = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        ViewGroup days = view(id, R.id.forecast_row1);
        ViewGroup hours = view(id, R.id.timeBar_row);
        // Ten day cells and nine time-bar cells are expected, whatever the date.
        assertEquals(10, days.getChildCount());
        assertEquals(9, hours.getChildCount());
        assertEquals("Today", text(days, 0, R.id.today_name));
        Date today = TimeUtil.getLocalNow(3);
        // Day cells 1 to 9 name the following days and all show the daily 15° point.
        for (int i = 1; i < 10; i++) {
            assertEquals(TimeUtil.formatDate(new Date(today.getTime() + i * TimeUtil.DAY_MS), "EEE"), text(days, i, R.id.day_name));
            assertEquals("15\u00b0", text(days, i, R.id.day_temperature));
            assertEquals(View.VISIBLE, days.getChildAt(i).findViewById(R.id.day_weather_icon).getVisibility());
        }
        // The bullet marks the cell for the current local hour, found by scaling the hour by 9/25
        // and truncating.
        assertEquals("\u25CF", text(hours, (int) (TimeUtil.getHours(today) / 25 * 9), R.id.time));
        png(id, "forecast", 480, 130);

        final Moment[] selected = new Moment[1];
        // Records the moment of every location change so the clicks below can be checked against
        // it.
        Host.getInstance().getAppState().onLocationChange.add(new EventListener() {
            public void onEvent(Event e) {
                selected[0] = ((HostEvent) e).moment;
            }
        });
        days.getChildAt(2).findViewById(R.id.day_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("day", selected[0].getDayPart());
        assertEquals(TimeUtil.formatDate(new Date(today.getTime() + 2 * TimeUtil.DAY_MS)), TimeUtil.formatDate(selected[0].getLocalTime()));
        hours = view(id, R.id.timeBar_row);
        // After a day is picked, the time bar starts at 0:00 instead of at the current hour.
        assertEquals("0:00", text(hours, 0, R.id.time));

        hours.getChildAt(5).findViewById(R.id.cell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cell 0 is 0:00 and cell 5 is 15:00, so the bar steps in three hours.
        assertEquals("15:00", new TimeSource(true).format(selected[0].getLocalTime(), false, false));
        hours = view(id, R.id.timeBar_row);
        // The picked cell's image alpha is 204, about 80% of 255, and its neighbour's is 127,
        // about half.
        assertEquals(204, ((ImageView) hours.getChildAt(5).findViewById(R.id.cell)).getImageAlpha());
        assertEquals(127, ((ImageView) hours.getChildAt(4).findViewById(R.id.cell)).getImageAlpha());
    }

    @Test
    public void clockShowsTimeDateAndWeatherAndOpensAlarmsAndTheCalendar() throws Exception {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        Date now = TimeUtil.getLocalNow(3);
        String time = text(id, R.id.time);
        // Either the current minute or the one before is accepted, since the minute can roll over
        // between rendering and checking.
        assertTrue(time.equals(new TimeSource(true).format(now, false, false)) || time.equals(new TimeSource(true).format(new Date(now.getTime() - 60000), false, false)));
        assertEquals(TimeUtil.formatDate(now, "EEE, d MMM"), text(id, R.id.date));
        assertEquals("22\u00b0", text(id, R.id.temperature));
        assertEquals("5-9 m/s NW", text(id, R.id.wind));
        // The icon index is the resource id's offset from weather_icons_large_00. The value after
        // PARTLY_CLOUDY is accepted as its other day-part variant.
        int icon = shadowOf(((ImageView) view(id, R.id.weather_icon)).getDrawable()).getCreatedFromResId() - R.drawable.weather_icons_large_00;
        assertTrue("partly cloudy, day or night: " + icon, icon == WeatherIcon.PARTLY_CLOUDY || icon == WeatherIcon.PARTLY_CLOUDY + 1);
        png(id, "clock", 320, 120);
        view(id, R.id.time).performClick();
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
        // performClick returns false because the date has no click action while no calendar
        // activity is installed.
        assertFalse(view(id, R.id.date).performClick());

        ComponentName calendar = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, new IntentFilter(Intent.ACTION_VIEW));
        // A TIME_TICK broadcast makes the clock widget redraw, and in that redraw it finds the
        // calendar activity just registered.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        view(id, R.id.date).performClick();
        assertEquals(calendar, shadowOf(app).getNextStartedActivity().getComponent());

        int small = widgets.createWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout);
        waitForText(small, R.id.temperature, "22\u00b0");
        // At its default size the small clock's time text is 24.
        assertEquals(24f, size(small, R.id.time), 0);
        png(small, "clock_small", 320, 60);
    }

    @Test
    public void aWidgetRedrawsWithNewWeatherAndADeletedOneLeavesContainerAndStore() throws Exception {
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        waitForText(id, R.id.temperature, "22\u00b0");
        current(25f);
        // Advancing the looper by 31 minutes lets the widget's scheduled reload fetch the new 25°
        // file without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitForText(id, R.id.temperature, "25\u00b0");

        // Each widget's location is stored under "location" plus its id. Deleting the widget
        // removes both that key and the widget container entry.
        assertTrue(app.getSharedPreferences("widgets", 0).contains("location" + id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, MiniWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.getInstance().getWidgetContainer().getWidget(id));
        assertFalse(app.getSharedPreferences("widgets", 0).contains("location" + id));
    }

    // Rules the jobs rest on.

    @Test
    public void theForecastFollowsTheHostsMomentAndAClickOnTheShownDayOpensTheAppWhileTodayGoesLive() throws Exception {
        int id = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        Date tomorrow = new Date(TimeUtil.getLocalNow(3).getTime() + TimeUtil.DAY_MS);
        Moment moment = new Moment();
        moment.setTimeZone(3);
        moment.setLocalDay(tomorrow);
        // Selecting tomorrow through the host state must move the widget's time bar to that day,
        // starting at 0:00.
        Host.getInstance().getAppState().selectLocation(Location.ID_HOME, moment);
        ViewGroup hours = view(id, R.id.timeBar_row);
        assertEquals("0:00", text(hours, 0, R.id.time));

        ViewGroup days = view(id, R.id.forecast_row1);
        // Clicking the day that is already shown opens the app with that day's date, instead of
        // selecting it again.
        days.getChildAt(1).findViewById(R.id.day_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("open", open.getAction());
        assertEquals(TimeUtil.formatDate(tomorrow), open.getStringExtra("date"));

        // Clicking today while another day is shown starts no activity, keeps the widget, and
        // moves the bullet back to the current hour.
        days.getChildAt(0).findViewById(R.id.day_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.getInstance().getWidgetContainer().getWidget(id) != null && shadowOf(app).getNextStartedActivity() == null);
        hours = view(id, R.id.timeBar_row);
        assertEquals("\u25CF", text(hours, (int) (TimeUtil.getHours(TimeUtil.getLocalNow(3)) / 25 * 9), R.id.time));
    }

    @Test
    public void aLocationTheServerDoesNotKnowLeavesTheWidgetsAsBound() throws Exception {
        // The server has no files for id "1", so the widgets never receive data.
        Host.getInstance().getModel().getLocationManager().setHomeId("1");
        int forecast = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        int mini = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // The loop only waits a fixed ten rounds, since there is no text to wait for.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, ((ViewGroup) view(forecast, R.id.forecast_row1)).getChildCount());
        assertEquals("", text(mini, R.id.temperature));
    }

    @Test
    public void theSmallClockTakesThe58LayoutOnlyFrom300dpWideAndTheRegularOneThe145() throws Exception {
        int small = widgets.createWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout);
        int clock = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        waitForText(small, R.id.location_name, "Saint Petersburg");
        // The small clock needs both width 300 or more and height 58 or more to switch its time
        // text from 24 to 32.
        options(small, ClockSmallWidgetProvider.class, 299, 58);
        assertEquals(24f, size(small, R.id.time), 0);
        options(small, ClockSmallWidgetProvider.class, 300, 57);
        assertEquals(24f, size(small, R.id.time), 0);
        options(small, ClockSmallWidgetProvider.class, 300, 58);
        assertEquals(32f, size(small, R.id.time), 0);
        // The regular clock switches its time text from 36 to 56 at height 145.
        options(clock, ClockWidgetProvider.class, 250, 144);
        assertEquals(36f, size(clock, R.id.time), 0);
        options(clock, ClockWidgetProvider.class, 250, 145);
        assertEquals(56f, size(clock, R.id.time), 0);
    }

    @Test
    public void theInspectorsRefreshLoadsTheWeatherAgain() throws Exception {
        int id = widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        waitForText(id, R.id.temperature, "22\u00b0");
        current(25f);
        // The refresh button reloads the weather at once, without the 31-minute wait of the
        // scheduled update.
        view(id, R.id.refresh).performClick();
        waitForText(id, R.id.temperature, "25\u00b0");
    }
}
