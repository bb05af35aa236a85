/*
 * Runs MainActivity end to end against a LocalServer that serves JSON files from a temporary
 * folder, with YoServer.url pointed at it and the landscapes saved as .yla files. Each test calls
 * application.onCreate itself and opens the screen. It then idles the main looper until the
 * stage's landscape or the model's zone, time or temperature changes. The gate proxy holds every
 * answer until a latch opens, so the reply can be ordered after the screen opened. The TV test
 * taps the panel button, builds the organizer from the started intent and feeds its result back.
 */
package yo.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import rs.lib.controls.LayoutBox;
import rs.lib.display.DisplayObject;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import yo.app.activity.MainActivity;
import yo.app.panel.MainScreenTest;
import yo.host.Host;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.OrganizerJobsTest;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.stage.landscape.Landscape;
import yo.lib.system.gallery.LandscapeGallery;
import yo.server.LocalServer;
import yo.tv.TabletScreenController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelJobsTest.waitFor;

/**
 * Issues 14 and 15: the main screen follows the selected location's info and weather from the
 * local server stand-in (home Sydney, zone +10, landscape id.park; New York, zone -5, id.beach;
 * both saved as .yla files), and the TV's landscape button. Each test starts the app as a fresh
 * process does, with the earlier run's home id; nothing is put into the app's collections.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLocationTest {
    /**
     * Location ids used both as file names on the server and as the home id.
     */
    static final String SYDNEY = "2147714", NEW_YORK = "5128581";
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application application = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private HttpServer gate;

    @Before
    public void world() throws Exception {
        // Port 0 picks a free port. YoServer.url is static, so stop has to put the default back.
        server = new LocalServer(data.getRoot(), 0);
        YoServer.url = server.getUrl();
        write("locations", SYDNEY, "{\"id\":\"" + SYDNEY + "\",\"name\":\"Sydney\",\"timeZone\":10,\"latitude\":-33.87,\"longitude\":151.21,\"landscape\":\"id.park\"}");
        write("locations", NEW_YORK, "{\"id\":\"" + NEW_YORK + "\",\"name\":\"New York\",\"timeZone\":-5,\"latitude\":40.71,\"longitude\":-74.01,\"landscape\":\"id.beach\"}");
        // Only Sydney has current weather on the server.
        write("current", SYDNEY, current(21.5));
        OrganizerJobsTest.yla("park");
        OrganizerJobsTest.yla("beach");
        // The home id is set before the app starts, as an earlier run would have left it.
        Host.getInstance().getModel().getLocationManager().setHomeId(SYDNEY);
    }

    @After
    public void stop() {
        server.stop();
        if (gate != null) gate.stop(0);
        // Restores the static URL so later tests don't talk to a stopped server.
        YoServer.url = "http://127.0.0.1:8470";
    }

    private void write(String folder, String id, String json) throws Exception {
        File dir = new File(data.getRoot(), folder);
        dir.mkdirs();
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes("UTF-8"));
    }

    private static String current(double t) {
        // updateTime is the moment the file is written.
        return "{\"temperature\":" + t + ",\"clouds\":\"clear\",\"updateTime\":\"" + TimeUtil.serialize(new Date()) + "\"}";
    }

    /** The server behind a door that holds every answer until it is opened. */
    private String gate(final CountDownLatch open) throws IOException {
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets several held requests wait on the latch at once. With the default
        // executor, the first waiting handler would hold up every other request.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    open.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Forwards the same path and query to the local server and relays its status and
                // body. Error codes are read from the error stream, because getInputStream throws
                // for them.
                HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + exchange.getRequestURI()).openConnection();
                int code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) body.write(b);
                exchange.sendResponseHeaders(code, body.size());
                exchange.getResponseBody().write(body.toByteArray());
                exchange.close();
            }
        });
        gate.start();
        return "http://127.0.0.1:" + gate.getAddress().getPort();
    }

    /** The app has read the saved landscape, as it reads one the user picks. */
    private void read(String name) {
        File file = new File(OrganizerJobsTest.landscapes(), name + ".yla");
        // Passes the saved file's URI to PhotoImporter, the same way the app receives a landscape
        // the user picks.
        new PhotoImporter(application).parseIntent(new Intent().setData(LandscapeGallery.getLandscapeUri(file)));
    }

    private ActivityController<MainActivity> open() {
        // setup brings the activity to resumed, and the extra idle runs the work it posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static Callable<Boolean> shows(final App app, final String landscapeId) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Landscape landscape = app.getYoStage().getLandscape();
                // True once the stage holds a landscape with the given id.
                return landscape != null && landscapeId.equals(landscape.info.getId());
            }
        };
    }

    @Test
    public void theHomeInfoArrivingAfterTheScreenHasOpenedBringsItsZoneAndLandscape() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Every server reply waits on the latch, so the screen opens before the home info has
        // arrived.
        YoServer.url = gate(answer);
        application.onCreate();
        read("park");
        App app = open().get().getApp();
        // Without the info the zone is still 0, and the stage reports a landscape error for type
        // null.
        assertEquals(0, app.getHostContext().getModel().moment.getTimeZone(), 0);
        assertTrue(app.getYoStage().getLandscapeError().getMessage().startsWith("Unknown landscape type null"));

        // Opening the latch lets the info through, which brings Sydney's zone of +10 and the park
        // landscape.
        answer.countDown();
        waitFor(shows(app, "id.park"));
        assertEquals(10, app.getHostContext().getModel().moment.getTimeZone(), 0);
    }

    @Test
    public void anOpenIntentOnTheRunningScreenBringsTheSecondLocationsZoneAndLandscape() throws Exception {
        application.onCreate();
        read("park");
        read("beach");
        ActivityController<MainActivity> c = open();
        App app = c.get().getApp();
        waitFor(shows(app, "id.park"));

        // The intent asks for New York at 12:00 local time. At zone -5 that is 17:00 in the
        // serialized moment time.
        c.newIntent(new Intent("open").putExtra("locationId", NEW_YORK).putExtra("time", "2026-03-16T12:00:00.000"));
        waitFor(shows(app, "id.beach"));
        Moment moment = app.getHostContext().getModel().moment;
        assertEquals(-5, moment.getTimeZone(), 0);
        assertEquals("2026-03-16T17:00:00.000", TimeUtil.serialize(new Date(moment.getTimeMs())));
    }

    @Test
    public void theLocationsWeatherLoadsAfterTheStartAndReloadFetchesItAgain() throws Exception {
        application.onCreate();
        final App app = open().get().getApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getHostContext().getModel().weather.temperature.getValue() == 21.5f;
            }
        });
        // Rewriting the file changes what the server sends, so 25 can only arrive through a new
        // request made by reload.
        write("current", SYDNEY, current(25));
        app.reload();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getHostContext().getModel().weather.temperature.getValue() == 25f;
            }
        });
    }

    /** The organizer the TV's landscape button starts, with its rows and the selected one. */
    private LandscapeOrganizerActivity pressLandscapeButton(ActivityController<MainActivity> c, String selected) {
        App app = c.get().getApp();
        LayoutBox buttons = null;
        // The loop keeps the last LayoutBox among the panel container's children, and its first
        // child is the landscape button.
        for (DisplayObject d : ((TabletScreenController) app.getScreenController()).getPanelContainer().children) {
            if (d instanceof LayoutBox) buttons = (LayoutBox) d;
        }
        MainScreenTest.tap(app, buttons.getChildAt(0));
        // The tap records the started intent. The organizer is then built from it, as the system
        // would launch it.
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // The default row names the home location's park landscape and is followed by the two
        // saved landscapes.
        assertEquals(Arrays.asList("Default (park)", "beach", "park"), OrganizerJobsTest.rows(organizer));
        // selectedId carries the landscape the stage shows at the moment of the tap.
        assertEquals(selected, intent.getStringExtra("selectedId"));
        return organizer;
    }

    private void pick(ActivityController<MainActivity> c, LandscapeOrganizerActivity organizer, int row) {
        OrganizerJobsTest.tap(organizer, row);
        Intent started = organizer.getIntent();
        // The organizer's result code and intent reach MainActivity as an activity result.
        shadowOf(c.get()).receiveResult(started, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
    }

    @Test
    @Config(qualifiers = "television")
    public void theTvLandscapeButtonListsTheSavedLandscapesAndTheStageShowsThePick() throws Exception {
        application.onCreate();
        ActivityController<MainActivity> c = open();
        final App app = c.get().getApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The home info must be there before the button is pressed, since the default row
                // names its landscape.
                return app.getHostContext().getLocation().getInfo() != null;
            }
        });
        // Row 1 picks beach, and then row 0, the default, brings back park.
        pick(c, pressLandscapeButton(c, "id.park"), 1);
        waitFor(shows(app, "id.beach"));
        pick(c, pressLandscapeButton(c, "id.beach"), 0);
        waitFor(shows(app, "id.park"));
    }
}
