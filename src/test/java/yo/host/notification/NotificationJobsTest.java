/*
 * Robolectric tests of the ongoing weather notification for the home location. Before each test,
 * startServer() runs a LocalServer and serves current weather and forecast JSON from folders in a
 * temporary directory. The tests switch DeviceSettings and UnitSettings and read the notification
 * posted under id 30. They check its inflated views, icon, priority and visibility, and drive its
 * expanded view by clicking cells. open() then starts MainActivity with the resulting intent and
 * captures the location event it raises. stopServer() restores the static server URL and debug
 * flag that the tests change.
 */
package yo.host.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.HostEvent;
import yo.host.model.settings.DeviceSettings;
import yo.host.model.settings.UnitSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.server.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelJobsTest.SPB;
import static yo.lib.model.ModelJobsTest.waitFor;

/**
 * Issue 8's jobs: the notification the app's start posts for the home location, with weather from
 * the local server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /**
     * The application Robolectric created for this test, which is the object whose onCreate is run
     * again in one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single time base for the served reports, so their ages are fixed relative to it.
     */
    private final long now = System.currentTimeMillis();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // The server serves files from the temporary root, so write() can change the served data
        // in the middle of a test.
        server = new LocalServer(data.getRoot(), 0);
        // YoServer.url is static, so it is reset in stopServer.
        YoServer.url = server.getUrl();
        // The current report is 10 minutes old at the start.
        write("current", current(21.5, "Partly cloudy", now - 600000));
        StringBuilder points = new StringBuilder();
        // The loop writes 52 six-hour points, i = -4 to 47, starting 24 hours before today's day
        // start and covering 13 days. A comma comes before every point but the first.
        for (int i = -4; i < 48; i++) {
            long start = TimeUtil.getDayStartMs(new Date(now)) + i * 6 * 3600000L;
            // Temperature is i % 8, which is negative for negative i (e.g. -4 % 8 = -4). Clouds
            // are "clear" when i is a multiple of 3 and "overcast" otherwise.
            points.append(i > -4 ? "," : "").append("{\"start\":\"").append(TimeUtil.serialize(new Date(start))).append("\",\"end\":\"")
                    .append(TimeUtil.serialize(new Date(start + 6 * 3600000L))).append("\",\"temperature\":").append(i % 8)
                    .append(",\"clouds\":\"").append(i % 3 == 0 ? "clear" : "overcast").append("\"}");
        }
        write("forecast", "{\"points\":[" + points + "]}");
        // The user chose the home location in the search: its info is known, its id is home.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(SPB));
        Host.getInstance().getModel().getLocationManager().setHomeId("498817");
    }

    @After
    public void stopServer() {
        server.stop();
        YoServer.url = "http://127.0.0.1:8470";
        DebugLog.debug = false;
    }

    /**
     * Builds a current-weather report. Wind 5 gusting 9 from 315 degrees is what the tests read
     * back as "5-9 m/s (NW)".
     */
    private static String current(double t, String description, long time) {
        return "{\"temperature\":" + t + ",\"clouds\":\"partlyCloudy\",\"description\":\"" + description
                + "\",\"wind\":{\"speed\":5,\"gusts\":9,\"direction\":315},\"updateTime\":\"" + TimeUtil.serialize(new Date(time)) + "\"}";
    }

    /**
     * Every file is named 498817.json inside its folder, because that is the only location served.
     */
    private void write(String folder, String json) throws Exception {
        File dir = new File(data.getRoot(), folder);
        dir.mkdirs();
        Files.write(new File(dir, "498817.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Returns null while nothing is posted under id 30, for example after notifications are
     * disallowed.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
    }

    /**
     * Inflates the RemoteViews into real views, so text can be read by id.
     */
    private View view(RemoteViews views) {
        return views.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The notification is updated in the background, so this polls until its top line shows the
     * expected text.
     */
    private void waitForTop(final String top) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted() != null && text(view(posted().contentView), R.id.top).equals(top);
            }
        });
    }

    @Test
    public void theHomeWeatherIsShownFollowedAndRemovedWhenDisallowed() throws Exception {
        DeviceSettings.setNotificationsAllowed(true);
        // The first post shows the served description and the home name. 21.5 is shown as +22° and
        // picks the t22 icon.
        waitForTop("Partly cloudy. Saint Petersburg");
        View v = view(posted().contentView);
        assertEquals("Wind 5-9 m/s (NW)", text(v, R.id.bottom));
        assertEquals("+22\u00b0", text(v, R.id.temperature));
        assertEquals(R.drawable.t22, posted().getSmallIcon().getResId());

        write("current", current(-3.6, "Snow", now));
        // Advancing the main looper by 30 minutes lets the periodic refresh fetch the snow report
        // just written.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        waitForTop("Snow. Saint Petersburg");
        // -3.6 is shown as -4°, and a negative value picks an icon with an underscore, t_4.
        assertEquals("-4\u00b0", text(view(posted().contentView), R.id.temperature));
        assertEquals(R.drawable.t_4, posted().getSmallIcon().getResId());

        DeviceSettings.setNotificationsAllowed(false);
        // Disallowing removes the notification at once; there is no wait.
        assertNull(posted());
    }

    @Test
    public void priorityAndVisibilityFollowTheDeviceSettings() throws Exception {
        DeviceSettings.setNotificationsAllowed(true);
        Notification n = posted();
        // By default the notification is posted with minimum priority, public visibility and the
        // ongoing flag, and its tap opens MainActivity.
        assertEquals(Notification.PRIORITY_MIN, n.priority);
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Each setting reposts at once, so the very next posted() already shows maximum priority
        // and secret visibility.
        DeviceSettings.setHighPriority(true);
        DeviceSettings.setPrivateVisibility(true);
        assertEquals(Notification.PRIORITY_MAX, posted().priority);
        assertEquals(Notification.VISIBILITY_SECRET, posted().visibility);
    }

    private ViewGroup row(int id) {
        return (ViewGroup) view(posted().bigContentView).findViewById(id);
    }

    /**
     * Clicks one view inside a row cell, idles, and returns the next started activity, which is
     * null when the click only selects.
     */
    private Intent tap(int row, int cell, int id) {
        row(row).getChildAt(cell).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** MainActivity started with the intent: the HostEvent of its selection. */
    private HostEvent open(Intent intent) {
        final HostEvent[] event = new HostEvent[1];
        // The listener is added before create() so it catches the location change that
        // MainActivity raises from its intent.
        Host.getInstance().getAppState().onLocationChange.add(new EventListener() {
            public void onEvent(Event e) {
                event[0] = (HostEvent) e;
            }
        });
        Robolectric.buildActivity(MainActivity.class, intent).create();
        return event[0];
    }

    private void expand() throws Exception {
        // Enables the debug flag that stopServer turns off again, then waits until the tenth day
        // cell has a name, so the forecast has filled the expanded view.
        DebugLog.debug = true;
        DeviceSettings.setNotificationsAllowed(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted() != null && text(row(R.id.forecast_row1).getChildAt(9), R.id.day_name).length() > 0;
            }
        });
    }

    /**
     * Formats the date of the day i days after the day start of TimeUtil.getLocalNow(3), matching
     * the day cells' dates.
     */
    private static String day(int i) {
        return TimeUtil.formatDate(new Date(TimeUtil.getDayStartMs(TimeUtil.getLocalNow(3)) + i * TimeUtil.DAY_MS));
    }

    @Test
    public void theExpandedViewSelectsADayInPlaceAndOpensTheAppOnTheSelectedDayOrAnHour() throws Exception {
        expand();
        // The expanded view has 10 day cells and 9 time bar cells, and the first day cell is
        // labelled "Today".
        assertEquals(10, row(R.id.forecast_row1).getChildCount());
        assertEquals(9, row(R.id.timeBar_row).getChildCount());
        assertEquals("Today", text(row(R.id.forecast_row1).getChildAt(0), R.id.today_name));

        // The first tap on day 3 only selects it in the notification. The second tap on the same
        // cell starts the app with that day's date.
        assertNull(tap(R.id.forecast_row1, 3, R.id.day_container));
        Intent intent = tap(R.id.forecast_row1, 3, R.id.day_container);
        assertEquals(day(3), intent.getStringExtra("date"));
        HostEvent e = open(intent);
        // A day opens with "#home" rather than the id, at 12:00 of that day with day part "day".
        assertEquals("#home", e.locationId);
        assertEquals("day", e.moment.getDayPart());
        assertEquals(day(3) + "T12:00:00.000", TimeUtil.serialize(e.moment.getLocalTime()));

        // A time bar cell opens with the explicit id and no day part. Its time is 12:00 on day 3,
        // the selected day, so the time bar follows the selection.
        e = open(tap(R.id.timeBar_row, 4, R.id.cell));
        assertEquals("498817", e.locationId);
        assertNull(e.moment.getDayPart());
        assertEquals(day(3) + "T12:00:00.000", TimeUtil.serialize(e.moment.getLocalTime()));
    }

    @Test
    public void aStartBeforeTheHomeInfoHasLoadedPostsTheExpandedViewOnceItArrives() throws Exception {
        // The location info is served from the "locations" folder for the fresh start below.
        write("locations", SPB);
        // No weather: only the info's arrival posts again
        new File(data.getRoot(), "current/498817.json").delete();
        new File(data.getRoot(), "forecast/498817.json").delete();
        DeviceSettings.setNotificationsAllowed(true);
        DebugLog.debug = true;
        // The app's start in a fresh process, with the earlier run's settings
        app.onCreate();
        assertNull(LocationInfoCollection.geti().get("498817"));
        // Without the info, the first post has no expanded view; the test then waits until the
        // fetched info reposts one.
        assertNull(posted().bigContentView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted().bigContentView != null;
            }
        });
        assertEquals(10, row(R.id.forecast_row1).getChildCount());
        assertEquals(9, row(R.id.timeBar_row).getChildCount());
    }

    // Faults found in the rules under the jobs.

    @Test
    public void theIconIsInTheUsersUnitAnOldReportOrUnknownHomeShowsOnlyWhatIsKnown() throws Exception {
        // With US units, 21.5 °C is 70.7 °F, which picks the t71 icon.
        UnitSettings.setUnitSystem("us");
        DeviceSettings.setNotificationsAllowed(true);
        waitForTop("Partly cloudy. Saint Petersburg");
        assertEquals(R.drawable.t71, posted().getSmallIcon().getResId());

        // A report 7 hours old is treated as stale: the top line keeps only the name, the bottom
        // line is empty, and the icon uses its transparent variant.
        write("current", current(21.5, "Partly cloudy", now - 7 * 3600000L));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
        waitForTop("Saint Petersburg");
        assertEquals("", text(view(posted().contentView), R.id.bottom));
        assertTrue(app.getResources().getResourceEntryName(posted().getSmallIcon().getResId()).endsWith("_transparent"));

        // Id "1" has no info. Changing priority reposts the notification, which then shows "?" on
        // the top line.
        Host.getInstance().getModel().getLocationManager().setHomeId("1");
        DeviceSettings.setHighPriority(true);
        assertEquals("?", text(view(posted().contentView), R.id.top));
    }

    @Test
    public void theLastDaySelectedOpensThatDayNotTheFirstHour() throws Exception {
        // The last day cell, index 9, needs the same two taps: the second opens that day's date
        // rather than an hour.
        expand();
        tap(R.id.forecast_row1, 9, R.id.day_container);
        assertEquals(day(9), tap(R.id.forecast_row1, 9, R.id.day_container).getStringExtra("date"));
    }
}
