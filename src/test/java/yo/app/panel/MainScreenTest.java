/*
 * Robolectric tests of MainActivity's main screen: the wait screen during the first landscape
 * load, panel placement on phone and TV, page scrolling by drag, the TV buttons, the stage
 * controller's sensor, sleep, alarm and load-error handling, and the open intent's location and
 * moment. world() runs before every test and registers two locations plus a packed photo landscape
 * "park" for the home location. start() builds and idles the activity, and drag() and tap() feed
 * synthetic touches through the stage view. A test that restarts the activity stops the first
 * controller and reads the new App from the next start() call.
 */
package yo.app.panel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import org.json.JSONObject;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Date;
import java.util.zip.ZipFile;

import rs.lib.controls.LayoutBox;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.task.Task;
import rs.lib.time.TimeUtil;
import yo.app.App;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.control.WaitScreenController;
import yo.host.model.settings.LandscapeSettings;
import yo.host.model.settings.ViewSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.tv.TabletScreenController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9's jobs from MainActivity: the stage, the screen controllers and their panels.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Gives each test its own folder, which holds the .yla archive built in world().
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Home is Paris; its landscape is the photo landscape "park" (a .yla as the editor saves it). */
    @Before
    public void world() throws Exception {
        // Paris gets "park", which is registered below and so loads. London gets "nowhere", which
        // is never registered; the stage controller test uses it to make a load fail.
        location("2988507", "Paris", "park");
        location("2643743", "London", "nowhere");
        // Paris becomes home, so every start() without an intent opens Paris and its "park"
        // landscape.
        Host.getInstance().getModel().getLocationManager().setHomeId("2988507");
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The mask's top 40 of 100 rows are red and the rest stay transparent; it is stored beside
        // the all-green photo.
        Bitmap mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(mask).drawRect(0, 0, 200, 40, paint);
        LandscapeInfo info = new LandscapeInfo();
        info.setId("park");
        info.setType("picture");
        info.setHasSky(true);
        info.setPhotoPath("photo.jpg");
        info.setMaskPath("mask.png");
        // yo.TestAssets.yla writes the info, photo and mask into the archive, so the landscape is
        // read back the same way a saved file is.
        File yla = yo.TestAssets.yla(dir.newFile("park.yla"), info, photo, mask);
        ZipFile z = new ZipFile(yla);
        // The info is read back from the archive's landscape.ywlj entry and put into the
        // collection, which must happen before any activity starts looking up "park".
        LandscapeInfoCollection.geti().put(LandscapeInfo.loadJson(yla.getPath(), z.getInputStream(z.getEntry("landscape.ywlj"))));
    }

    /**
     * Feeds a server-style JSON record into the location collection. Every location shares the
     * same time zone, latitude and longitude; only id, name and landscape differ.
     */
    static void location(String id, String name, String landscape) throws Exception {
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject().put("id", id).put("name", name)
                .put("timeZone", 1).put("latitude", 48.8).put("longitude", 2.3).put("landscape", landscape));
    }

    /**
     * setup() runs the whole lifecycle up to visible. The main looper is then idled so posted
     * work, such as the landscape load, finishes before the test reads anything.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static App app(ActivityController<MainActivity> c) {
        return c.get().getApp();
    }

    /**
     * Only create() runs first, so the listener is in place before the renderer exists; the rest
     * of the lifecycle is driven by hand afterwards.
     */
    @Test
    public void startShowsTheWaitScreenWhileTheLandscapeLoadsThenTheLandscape() {
        final boolean[] shownWhileLoading = new boolean[1];
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        final App app = app(c);
        // When the renderer is created, the listener looks up the task its monitor is running,
        // which is the landscape load.
        app.getRenderer().onCreated.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                final WaitScreen screen = app.getWaitScreenController().getWaitScreen();
                Task task = app.getRenderer().getTaskMonitor().getTask();
                task.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        // Takes a snapshot at the moment the load finishes. The wait screen must
                        // still be running, visible and fully opaque then, and it fades out only
                        // afterwards.
                        shownWhileLoading[0] = app.getWaitScreenController().isRunning() && screen.isVisible() && screen.getAlpha() == 1;
                    }
                });
            }
        });
        c.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        WaitScreenController wait = app.getWaitScreenController();
        // The snapshot proves the wait screen covered the whole load. The checks below show it
        // ended hidden with alpha 0 once the looper idled.
        assertTrue(shownWhileLoading[0]);
        assertFalse(wait.isRunning());
        assertEquals(0, wait.getWaitScreen().getAlpha(), 0);
        assertFalse(wait.getWaitScreen().isVisible());
        assertEquals("park", app.getYoStage().getLandscape().info.getId());
        // The stage ends up inside the screen controller's display tree.
        assertSame(app.getScreenController(), app.getYoStage().parent);
    }

    /**
     * Compares exact positions (delta 0) in the parent's coordinates.
     */
    static void assertAt(float x, float y, rs.lib.display.DisplayObject dob) {
        assertEquals(x, dob.getX(), 0);
        assertEquals(y, dob.getY(), 0);
    }

    /** Scale 2: padding 8, header 256, forecast and time bar 50 each (their own height). */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneLayoutPlacesThePanelsAsDoLayoutSaysAndAgainOnASettingsChange() throws Exception {
        // xhdpi is scale 2, so 360x640 dp gives a 720x1280 stage.
        ActivityController<MainActivity> c = start(null);
        ScreenController sc = app(c).getScreenController();
        assertEquals(720, sc.getWidth(), 0);
        assertEquals(1280, sc.getHeight(), 0);
        assertAt(0, 0, sc.headerPanel.getView());
        assertEquals(256, sc.headerPanel.getView().getHeight(), 0);
        // The forecast sits right under the 256-high header and the time bar under it at 256 + 50
        // = 306.
        assertAt(0, 256, sc.forecastPanel.getView());
        assertAt(0, 306, sc.timeBarPanel.getView());
        // The scroll range ends at the time bar's bottom: 306 + 50 = 356. The folder starts one
        // padding lower at 356 + 8 = 364.
        assertEquals(356, sc.getScrollablePanel().getScroller().getRange(), 0);
        assertAt(0, 364, sc.viewContainer.getFolder());
        assertAt(8, 364, sc.skyPanel.getView());
        assertAt(8, 422, sc.windPanel.getView());
        assertAt(335, 488, sc.layoutPanel.view);
        assertEquals(538, sc.getContent().getHeight(), 0);
        assertAt(0, 1152, sc.copyrightBar);
        assertAt(335, 679, sc.todayPanel.getView());
        assertAt(0, 1102, sc.bottomPanel);
        assertEquals(1280, sc.yoStage.getHeight(), 0);
        // The first activity is torn down before the second start, so two screens never share the
        // singletons.
        c.pause().stop().destroy();

        // The qualifier change swaps width and height, so the stage becomes 1280x720 for the next
        // start.
        RuntimeEnvironment.setQualifiers("+w640dp-h360dp-land");
        sc = app(start(null)).getScreenController();
        assertEquals(1280, sc.headerPanel.getView().getWidth(), 0);
        assertAt(615, 488, sc.layoutPanel.view);
        // (720 - 128 - 538 - 50) / 4 + 538 is under 538 + padding
        assertAt(615, 546, sc.todayPanel.getView());
        // The bottom panel sits at 720 - 128 - 50 = 542. The today panel falls back to 538 + 8 =
        // 546, because the spread value (720 - 128 - 538 - 50) / 4 + 538 = 539 is smaller.
        assertAt(0, 542, sc.bottomPanel);

        // The preference is written first and the settings change is dispatched afterwards. The
        // screen controller re-reads the settings on that event and lays the panels out again.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("visible.header", false).commit();
        LandscapeSettings.getInstance().onChange.dispatch(new Event("change"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sc.headerPanel.getView().isVisible());
        assertAt(0, 0, sc.forecastPanel.getView());
        // Without the header, the range covers only the forecast and the time bar: 50 + 50 = 100.
        assertEquals(100, sc.getScrollablePanel().getScroller().getRange(), 0);
    }

    /**
     * Sends down, two moves and up at x = 100, 10 ms apart, with a midpoint move so the scroller
     * sees a velocity. It idles afterwards so any settle animation ends.
     */
    static void drag(App app, float fromY, float toY) {
        android.view.View view = app.getStageView();
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dragging up by 0.6 of the range passes the halfway point, so the scroller snaps to page 1.
     */
    @Test
    public void aDragPastHalfSettlesOnTheLowerPageWhichIsSavedAndOpenedNextTime() {
        ActivityController<MainActivity> c = start(null);
        ScreenController sc = app(c).getScreenController();
        ScrollablePanel panel = sc.getScrollablePanel();
        float range = panel.getScroller().getRange();
        drag(app(c), 50, 50 - range * 0.6f);
        assertEquals(1, panel.getScroller().getPageIndex());
        // On page 1 the panel sits a whole range up, and the wind panel is slid fully out to the
        // left.
        assertEquals(-range, panel.getY(), 0);
        // The lower page is written to ViewSettings, and the second start below reads it back and
        // opens on page 1 directly.
        assertFalse(ViewSettings.isTopPage());
        assertEquals(-sc.windPanel.getView().getWidth(), sc.windPanel.getView().getX(), 0);
        c.pause().stop().destroy();

        panel = app(start(null)).getScreenController().getScrollablePanel();
        assertEquals(1, panel.getScroller().getPageIndex());
        assertEquals(-range, panel.getY(), 0);
    }

    /**
     * Adds the object's own position and that of every ancestor to half its size, which gives its
     * centre in stage coordinates. It then taps there with a down and an up 10 ms apart.
     */
    public static void tap(App app, DisplayObject dob) {
        float x = dob.getWidth() / 2, y = dob.getHeight() / 2;
        for (DisplayObject d = dob; d != null; d = d.parent) {
            x += d.getX();
            y += d.getY();
        }
        long t = android.os.SystemClock.uptimeMillis();
        app.getStageView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        app.getStageView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The television qualifier makes the screen controller a TabletScreenController, whose panel
     * container holds a LayoutBox of buttons.
     */
    @Test
    @Config(qualifiers = "television")
    public void tvButtonsOpenTheLandscapeReloadAndOpenTvSettingsAndSlideWithTheReveal() {
        ActivityController<MainActivity> c = start(null);
        App app = app(c);
        TabletScreenController sc = (TabletScreenController) app.getScreenController();
        LayoutBox buttons = null;
        // Takes the last LayoutBox among the container's children.
        for (DisplayObject d : sc.getPanelContainer().children) {
            if (d instanceof LayoutBox) buttons = (LayoutBox) d;
        }
        // Button 0 opens the landscape organizer with the current landscape's id as "selectedId".
        tap(app, buttons.getChildAt(0));
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("yo.host.ui.LandscapeOrganizerActivity", open.getComponent().getClassName());
        assertEquals("park", open.getStringExtra("selectedId"));
        Landscape shown = app.getYoStage().getLandscape();
        // Button 1 reloads: a new Landscape object replaces the old one, with the same id.
        tap(app, buttons.getChildAt(1));
        assertNotSame(shown, app.getYoStage().getLandscape());
        assertEquals("park", app.getYoStage().getLandscape().info.getId());
        // Button 2 starts the system settings action.
        tap(app, buttons.getChildAt(2));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());

        // Buttons are hidden one width left of x = 0. At progress 0.25 they sit a quarter of the
        // way from hidden to shown. For example, with shownX 40 and width 100, x = -100 + 140 *
        // 0.25 = -65.
        float shownX = buttons.getX(), hiddenX = -buttons.getWidth();
        sc.setRevealProgress(0.25f);
        assertEquals(hiddenX + (shownX - hiddenX) * 0.25f, buttons.getX(), 0.001f);
    }

    @Test
    public void stageControllerAttachesParallaxSleepAlarmClockAndAFailedLoad() {
        // A rotation vector sensor is added before the activity starts, so the stage controller
        // can find and listen to it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(sensor);
        ActivityController<MainActivity> c = start(null);
        App app = app(c);
        YoStage stage = app.getYoStage();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1)
                .setValues(new float[]{0.2f, 0.1f, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // One event with non-zero x and y values must tilt the parallax on both axes.
        assertTrue(stage.getParallaxRotation().x != 0 && stage.getParallaxRotation().y != 0);

        // Pausing stops play. A sleep requested while paused keeps play off after resume, and only
        // releasing it restarts play.
        c.pause();
        assertFalse(stage.isPlay());
        app.getStageController().requestSleep();
        c.resume();
        assertFalse(stage.isPlay());
        app.getStageController().releaseSleep();
        assertTrue(stage.isPlay());

        // The landscape asks its host for the alarm clock. The list opens through the application
        // context, hence the NEW_TASK flag, with CLEAR_TOP alongside.
        stage.getLandscape().onHostEvent.dispatch(new LandscapeHostEvent("openAlarmClock"));
        Intent alarms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmListActivity.class.getName(), alarms.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, alarms.getFlags());

        // London's landscape is unknown: its load fails and the error reaches the stage
        Host.getInstance().getModel().getLocationManager().setHomeId("2643743");
        // Reloading after the home change loads London's "nowhere" landscape, which has no
        // registered info.
        app.reload();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stage.getLandscape());
        // The failed load leaves no landscape and stores its exception on the stage.
        assertTrue(stage.getLandscapeError().getMessage().startsWith("Unknown landscape type"));

        // A rotation and a settings change just before the screen closes apply to nothing
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(2)
                .setValues(new float[]{0.1f, 0.2f, 0}).build());
        // With no landscape on the stage, a sensor event and a settings change still arrive before
        // destroy; the test passes if none of this throws.
        LandscapeSettings.getInstance().onChange.dispatch(new Event("change"));
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs twice with a fresh task: the first is cancelled and the second started before its
     * fade-in ends. Either way the controller must stop and hide the screen once the looper idles.
     */
    @Test
    public void aTaskCancelledOrRunAlreadyWhenItsFadeInEndsLetsTheWaitScreenFinish() {
        WaitScreenController wait = app(start(null)).getWaitScreenController();
        for (int i = 0; i < 2; i++) {
            Task task = new Task();
            // Adding a task starts the wait screen right away.
            wait.addTask(task, false);
            assertTrue(wait.isRunning());
            if (i == 0) task.cancel(); else task.start();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(wait.isRunning());
            assertFalse(wait.getWaitScreen().isVisible());
        }
    }

    /**
     * A "date" extra opens that day at 12:00 with day part "day".
     */
    @Test
    public void theOpenIntentSelectsItsLocationAndDayOrTime() {
        Intent intent = new Intent("open").putExtra("locationId", "2643743").putExtra("date", "2026-03-15");
        MomentModel model = app(start(intent)).getHostContext().getModel();
        assertEquals("2643743", model.location.getLocationId());
        assertEquals("day", model.moment.getDayPart());
        assertEquals("2026-03-15 12:00", TimeUtil.formatDate(model.moment.getLocalTime(), "yyyy-MM-dd HH:mm"));

        // The second intent gives a "time" extra set 7 hours after a day's start. The moment then
        // takes exactly that local time, 07:00, and no day part.
        Date time = new Date(TimeUtil.parseDate("2026-03-16").getTime() + 7 * 3600000L);
        intent = new Intent("open").putExtra("locationId", "2988507").putExtra("time", TimeUtil.serialize(time));
        model = app(start(intent)).getHostContext().getModel();
        assertEquals("2988507", model.location.getLocationId());
        assertNull(model.moment.getDayPart());
        assertEquals("2026-03-16 07:00", TimeUtil.formatDate(model.moment.getLocalTime(), "yyyy-MM-dd HH:mm"));
    }

    /**
     * A drag of 0.4 of the range stays under half, so the panel settles back on page 0 at y 0.
     */
    @Test
    public void aShortDragSettlesBackAndFromTheLowerPageALongOneBringsTheTopPage() {
        App app = app(start(null));
        ScrollablePanel panel = app.getScreenController().getScrollablePanel();
        float range = panel.getScroller().getRange();
        drag(app, 50, 50 - range * 0.4f);
        assertEquals(0, panel.getScroller().getPageIndex());
        assertEquals(0, panel.getY(), 0);
        // Dragging up from below the range by the whole range reaches the lower page.
        drag(app, range + 20, 20);
        assertFalse(ViewSettings.isTopPage());
        // the header is off screen now: the drag starts on the inspector folder below it
        drag(app, 10, 10 + range * 0.6f);
        assertEquals(0, panel.getY(), 0);
        assertTrue(ViewSettings.isTopPage());
    }

    @Test
    public void phoneLayoutRightToLeftWithoutCopyrightAndWithTheFolderLocked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putBoolean("copyrightHidden", true).putBoolean("folderLocked", true).commit();
        // isRtl is static, and the test application does not clear it between tests, so the
        // finally block resets it.
        LocaleManager.isRtl = true;
        try {
            ScreenController sc = app(start(null)).getScreenController();
            float w = sc.getWidth(), top = sc.getScrollablePanel().getScroller().getRange();
            // right-aligned, below the folder (4 padding + 50 high)
            assertAt(w - 50 - 4, top + 4 + 50, sc.windPanel.getView());
            assertNull(sc.copyrightBar);
            assertEquals(sc.getHeight() - 50, sc.bottomPanel.getY(), 0);
            assertFalse(sc.viewContainer.getFolder().isExpandable());
        } finally {
            LocaleManager.isRtl = false;
        }
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartsWithThePanelHiddenWhenTheLowerPageWasLeft() {
        // The saved lower page is set before the start, so the TV screen opens scrolled to page 1.
        ViewSettings.setTopPage(false);
        TabletScreenController sc = (TabletScreenController) app(start(null)).getScreenController();
        float topY = sc.getPanelContainer().getScroller().getRange();
        assertEquals(-topY, sc.getPanelContainer().getY(), 0);
        // The touch area sits one pixel above the panel container's top.
        assertEquals(-topY - 1, sc.getTouchArea().getY(), 0);
        assertEquals(1, sc.getPanelContainer().getScroller().getPageIndex());
        for (DisplayObject d : sc.getPanelContainer().children) {
            // On the lower page every button box is hidden one width left of x = 0.
            if (d instanceof LayoutBox) assertEquals(-d.getWidth(), d.getX(), 0);
        }
        assertFalse(sc.viewContainer.getFolder().isExpandable());
    }
}
