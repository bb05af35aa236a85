/*
 * The constructor builds the GL view and the location and moment models, then waits for the
 * renderer's onCreated event. That event builds the stage, the screen controller and the wait
 * screen, and starts the first landscape load. Host location changes pass through locationListener
 * into this app's location and moment, and reload the landscape once the stage exists. Landscape
 * loads run as tasks on the renderer's task monitor and attach to the stage if they finish
 * uncancelled. dispose() removes the listeners and releases the stage, renderer, models and
 * location.
 */
package yo.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.View;

import rs.lib.display.Container;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.surface.GlSurfaceController;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;
import yo.app.context.HostContext;
import yo.app.panel.ScreenController;
import yo.app.tablet.AppTabletScreenController;
import yo.host.Host;
import yo.host.HostEvent;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.host.model.settings.ClientSettings;
import yo.host.parallax.ParallaxHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.tv.TabletScreenController;
import yo.tv.TvFragment;

/**
 * The main screen of an activity: the stage view, and once its surface exists the stage with
 * the screen controller for the device type over it, a wait screen while the location's
 * landscape loads, then the landscape. It shows the host's selected location and moment.
 */
public class App {
    public static final int DEVICE_TYPE_PHONE = 0;
    public static final int DEVICE_TYPE_TV = 1;

    /**
     * Builds the YoStage over this app's moment model and renderer and stores it in the
     * controller's stage field, which applyDisplaySettings then uses for the parallax setting.
     */
    private class StageController extends YoStageController {
        @Override
        protected YoStage createStage() {
            stage = new YoStage(momentModel, renderer, null);
            return stage;
        }

        @Override
        protected void applyDisplaySettings() {
            stage.setParallaxEnabled(ClientSettings.isParallaxEnabled());
        }
    }

    private final int deviceType;
    private final GLSurfaceView stageView;
    private final GlSurfaceController surfaceController;
    private final Container renderer;
    private final Location location;
    private final MomentModel momentModel;
    private final HostContext hostContext;
    private final ParallaxHost parallaxHost;
    private final StageController stageController = new StageController();
    private TvFragment fragment;
    private YoStage yoStage;
    private ScreenController screenController;
    private WaitScreenController waitScreenController;
    /**
     * Set by pause(), so that resume() releases sleep only after a sleep was requested.
     */
    private boolean paused;

    private final EventListener surfaceListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            start();
        }
    };

    private final EventListener resizeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Registered only in start(), after both controllers exist, so neither is null here.
            Stage root = renderer.root;
            screenController.setSize(root.getWidth(), root.getHeight());
            waitScreenController.getWaitScreen().setSize(root.getWidth(), root.getHeight());
        }
    };

    private final EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            HostEvent e = (HostEvent) event;
            // Copies the host's location and moment into this app's own models; apply() then
            // dispatches one change event for the moment.
            location.setLocationId(e.locationId);
            momentModel.moment.assign(e.moment);
            momentModel.moment.apply();
            // Once the location's info is there (AppState dispatches again when it arrives)
            if (yoStage != null && location.getInfo() != null) loadLandscape(null);
        }
    };

    public App(Activity activity) {
        Host host = Host.getInstance();
        // Masks out the UI mode's type bits. A television mode picks the TV layout, and any other
        // mode picks the phone layout.
        int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        deviceType = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ? DEVICE_TYPE_TV : DEVICE_TYPE_PHONE;
        location = new Location(host.getModel().getLocationManager(), "main");
        location.setLocationId(host.getAppState().getLocationId());
        momentModel = new MomentModel(location, "main");
        location.weather.current.setAutoUpdate(true);
        location.weather.forecast.setAutoUpdate(true);
        hostContext = new HostContext(host, location, momentModel);
        parallaxHost = new ParallaxHost(activity);
        // Removed again in dispose(), so the host stops calling into this app.
        host.getAppState().onLocationChange.add(locationListener);

        stageView = new GLSurfaceView(activity);
        surfaceController = new GlSurfaceController(stageView);
        renderer = new Container(surfaceController, "main");
        // The stage can only be built once the GL surface exists, so start() waits for this event.
        renderer.onCreated.add(surfaceListener);
        if (deviceType == DEVICE_TYPE_TV) {
            fragment = new TvFragment();
            // On a TV the fragment is added with no container view, under the tag "tv".
            activity.getFragmentManager().beginTransaction().add(fragment, "tv").commit();
        }
    }

    /**
     * Runs once the surface exists. The resize listener is added only after the screen controller
     * and wait screen exist, because it sizes both of them.
     */
    private void start() {
        yoStage = stageController.obtainStage();
        screenController = deviceType == DEVICE_TYPE_TV ? new TabletScreenController(this) : new AppTabletScreenController(this);
        renderer.root.addChild(screenController);
        screenController.init();
        waitScreenController = new WaitScreenController(renderer);
        renderer.root.addChild(waitScreenController.getWaitScreen());
        waitScreenController.start();
        renderer.root.onResize.add(resizeListener);
        stageController.setHostController(parallaxHost);
        parallaxHost.start();
        loadLandscape(null);
    }

    /**
     * The landscape of the id, or the location's own for null; an unknown one fails to load, and
     * the stage shows the error.
     */
    public void loadLandscape(String id) {
        LocationInfo info = location.getInfo();
        // An explicit id wins. With no id and no location info yet, the lookup is done with null.
        if (id == null && info != null) id = info.getLandscape();
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);
        if (landscapeInfo == null) {
            // An id the collection lacks still becomes a task, with a bare info that carries only
            // the id.
            landscapeInfo = new LandscapeInfo();
            landscapeInfo.setId(id);
        }
        final LandscapeLoadTask task = new LandscapeLoadTask(yoStage, landscapeInfo);
        // The callback checks both cancellation and yoStage, because dispose() may have cleared
        // the stage while the task ran.
        task.onFinishCallback = new Task.OnFinishCallback() {
            @Override
            public void onFinish(TaskResult result) {
                if (!task.isCancelled() && yoStage != null) {
                    stageController.attachLandscape(task);
                }
            }
        };
        // The renderer's task monitor runs the task; nothing here waits for it.
        renderer.getTaskMonitor().addTask(task);
    }

    /** Loads the weather and the landscape again. */
    public void reload() {
        // Weather reloads even before the stage exists; the landscape reloads only after it does.
        location.weather.reload();
        if (yoStage != null) {
            loadLandscape(null);
        }
    }

    public void pause() {
        paused = true;
        // The stage controller sleeps until resume(); a resume() without an earlier pause() does
        // nothing.
        stageController.requestSleep();
    }

    public void resume() {
        if (paused) {
            paused = false;
            stageController.releaseSleep();
        }
    }

    public void dispose() {
        // Listeners are removed first, so no location change or surface event calls into a
        // half-disposed app.
        Host.getInstance().getAppState().onLocationChange.remove(locationListener);
        renderer.onCreated.remove(surfaceListener);
        parallaxHost.stop();
        // The stage and its controllers exist only if start() ran; otherwise only the view-level
        // objects are released.
        if (yoStage != null) {
            renderer.root.onResize.remove(resizeListener);
            waitScreenController.stop();
            stageController.detach();
            screenController.dispose();
            yoStage.dispose();
            // Cleared so that a landscape task finishing afterwards does not attach to the
            // disposed stage.
            yoStage = null;
        }
        surfaceController.dispose();
        renderer.dispose();
        momentModel.dispose();
        location.dispose();
    }

    public View getStageView() {
        return stageView;
    }

    public Container getRenderer() {
        return renderer;
    }

    public HostContext getHostContext() {
        return hostContext;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public YoStage getYoStage() {
        return yoStage;
    }

    public YoStageController getStageController() {
        return stageController;
    }

    public ScreenController getScreenController() {
        return screenController;
    }

    public WaitScreenController getWaitScreenController() {
        return waitScreenController;
    }
}
