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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.SystemContext;
import rs.lib.time.Moment;
import rs.lib.time.TimeSource;
import rs.lib.time.TimeUtil;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.server.YoServer;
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void start() throws Exception {
        server = new LocalServer(data.getRoot(), 0);
        YoServer.url = server.getUrl();
        write("locations", "{\"id\":\"498817\",\"name\":\"Saint Petersburg\",\"country\":\"Russia\",\"timeZone\":3,\"latitude\":59.9386,\"longitude\":30.3141}");
        current(21.5f);
        long start = TimeUtil.getDayStartMs(new Date()) - 27 * 3600000L;
        StringBuilder f = new StringBuilder("{\"points\":[");
        for (int i = 0; i < 96; i++) {
            f.append(i == 0 ? "" : ",").append("{\"start\":\"").append(TimeUtil.serialize(new Date(start + i * 3 * 3600000L)))
                    .append("\",\"end\":\"").append(TimeUtil.serialize(new Date(start + (i + 1) * 3 * 3600000L)))
                    .append("\",\"temperature\":").append(10 + i % 8).append(",\"clouds\":\"").append(i / 8 % 2 == 0 ? "clear" : "overcast").append("\"}");
        }
        write("forecast", f.append("]}").toString());
        Host.getInstance().getModel().getLocationManager().setHomeId("498817");
        SystemContext.getInstance().setTimeSource(new TimeSource(true));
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
        Files.write(new File(dir, "498817.json").toPath(), json.getBytes("UTF-8"));
    }

    private String text(int widget, int id) {
        TextView v = widgets.getViewFor(widget).findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private void waitForText(final int widget, final int id, final String text) throws Exception {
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
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void png(int widget, String name, int width, int height) throws Exception {
        View v = widgets.getViewFor(widget);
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
        waitForText(id, R.id.temperature, "22\u00b0");
        assertEquals("Saint Petersburg", text(id, R.id.location_name));
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.weather_icon);
        assertNotNull(icon.getDrawable());
        png(id, "mini", 160, 110);
        widgets.getViewFor(id).findViewById(R.id.widget_background).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("open", open.getAction());
        assertEquals("yo.app.activity.MainActivity", open.getComponent().getClassName());
        assertEquals("#home", open.getStringExtra("locationId"));
    }

    @Test
    public void nanoTakesTheTallerLayoutFrom58dp() throws Exception {
        int id = widgets.createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(id).findViewById(R.id.temperature).getParent()).getOrientation());
        options(id, NanoWidgetProvider.class, 70, 57);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(id).findViewById(R.id.temperature).getParent()).getOrientation());
        options(id, NanoWidgetProvider.class, 70, 58);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) widgets.getViewFor(id).findViewById(R.id.temperature).getParent()).getOrientation());
        assertEquals("22\u00b0", text(id, R.id.temperature));
        png(id, "nano", 110, 90);
    }

    @Test
    public void inspectorShowsTheWeatherDetailsAndLine4Above130dp() throws Exception {
        int id = widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        assertEquals("22\u00b0", text(id, R.id.temperature));
        assertEquals("5-9 m/s NW", text(id, R.id.wind));
        assertEquals("Partly cloudy", text(id, R.id.description));
        assertEquals("1013 hPa", text(id, R.id.pressure));
        assertEquals("19\u00b0", text(id, R.id.feels_like));
        assertEquals("65%", text(id, R.id.humidity));
        assertEquals("15\u00b0", text(id, R.id.dew_point));
        assertTrue(text(id, R.id.update_time).matches("\\d+:\\d\\d"));
        assertTrue(text(id, R.id.sunrise).matches("\\d+:\\d\\d") && text(id, R.id.sunset).matches("\\d+:\\d\\d"));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.line4).getVisibility());
        options(id, InspectorWidgetProvider.class, 250, 140);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.line4).getVisibility());
        assertEquals(22f, ((TextView) widgets.getViewFor(id).findViewById(R.id.temperature)).getTextSize(), 0);
        options(id, InspectorWidgetProvider.class, 250, 145);
        assertEquals(32f, ((TextView) widgets.getViewFor(id).findViewById(R.id.temperature)).getTextSize(), 0);
        assertEquals("Saint Petersburg", text(id, R.id.location_name));
        png(id, "inspector", 320, 145);
    }

    @Test
    public void forecastShowsTenDaysAndTheTimeBarAndAClickSelectsADayOrAnHour() throws Exception {
        int id = widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        ViewGroup days = widgets.getViewFor(id).findViewById(R.id.forecast_row1);
        ViewGroup hours = widgets.getViewFor(id).findViewById(R.id.timeBar_row);
        assertEquals(10, days.getChildCount());
        assertEquals(9, hours.getChildCount());
        assertEquals("Today", ((TextView) days.getChildAt(0).findViewById(R.id.today_name)).getText().toString());
        Date today = TimeUtil.getLocalNow(3);
        for (int i = 1; i < 10; i++) {
            View day = days.getChildAt(i);
            assertEquals(TimeUtil.formatDate(new Date(today.getTime() + i * TimeUtil.DAY_MS), "EEE"), ((TextView) day.findViewById(R.id.day_name)).getText().toString());
            assertEquals("15\u00b0", ((TextView) day.findViewById(R.id.day_temperature)).getText().toString());
            assertEquals(View.VISIBLE, day.findViewById(R.id.day_weather_icon).getVisibility());
        }
        assertEquals("\u25CF", ((TextView) hours.getChildAt((int) (TimeUtil.getHours(today) / 25 * 9)).findViewById(R.id.time)).getText().toString());
        png(id, "forecast", 480, 130);

        final Moment[] selected = new Moment[1];
        Host.getInstance().getAppState().onLocationChange.add(new rs.lib.event.EventListener() {
            public void onEvent(rs.lib.event.Event e) {
                selected[0] = ((yo.host.HostEvent) e).moment;
            }
        });
        days.getChildAt(2).findViewById(R.id.day_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("day", selected[0].getDayPart());
        assertEquals(TimeUtil.formatDate(new Date(today.getTime() + 2 * TimeUtil.DAY_MS)), TimeUtil.formatDate(selected[0].getLocalTime()));
        hours = widgets.getViewFor(id).findViewById(R.id.timeBar_row);
        assertEquals("0:00", ((TextView) hours.getChildAt(0).findViewById(R.id.time)).getText().toString());

        hours.getChildAt(5).findViewById(R.id.cell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15:00", new TimeSource(true).format(selected[0].getLocalTime(), false, false));
        hours = widgets.getViewFor(id).findViewById(R.id.timeBar_row);
        assertEquals(204, ((ImageView) hours.getChildAt(5).findViewById(R.id.cell)).getImageAlpha());
        assertEquals(127, ((ImageView) hours.getChildAt(4).findViewById(R.id.cell)).getImageAlpha());
    }

    @Test
    public void clockShowsTimeDateAndWeatherAndOpensAlarmsAndTheCalendar() throws Exception {
        int id = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        waitForText(id, R.id.location_name, "Saint Petersburg");
        Date now = TimeUtil.getLocalNow(3);
        assertEquals(new TimeSource(true).format(now, false, false), text(id, R.id.time));
        assertEquals(TimeUtil.formatDate(now, "EEE, d MMM"), text(id, R.id.date));
        assertEquals("22\u00b0", text(id, R.id.temperature));
        assertEquals("5-9 m/s NW", text(id, R.id.wind));
        assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.weather_icon)).getDrawable());
        png(id, "clock", 320, 120);
        widgets.getViewFor(id).findViewById(R.id.time).performClick();
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(widgets.getViewFor(id).findViewById(R.id.date).performClick());

        ComponentName calendar = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, new IntentFilter(Intent.ACTION_VIEW));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        widgets.getViewFor(id).findViewById(R.id.date).performClick();
        assertEquals(calendar, shadowOf(app).getNextStartedActivity().getComponent());

        int small = widgets.createWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout);
        waitForText(small, R.id.temperature, "22\u00b0");
        assertEquals(24f, ((TextView) widgets.getViewFor(small).findViewById(R.id.time)).getTextSize(), 0);
        png(small, "clock_small", 320, 60);
    }

    @Test
    public void aWidgetRedrawsWithNewWeatherAndADeletedOneLeavesContainerAndStore() throws Exception {
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        waitForText(id, R.id.temperature, "22\u00b0");
        current(25f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        waitForText(id, R.id.temperature, "25\u00b0");

        assertTrue(app.getSharedPreferences("widgets", 0).contains("location" + id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, MiniWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.getInstance().getWidgetContainer().getWidget(id));
        assertFalse(app.getSharedPreferences("widgets", 0).contains("location" + id));
    }
}
