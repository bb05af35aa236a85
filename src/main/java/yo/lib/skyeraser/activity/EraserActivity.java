/*
 * Abstract activity that hosts a SkyEraserView and builds a YoStage on the thread that fires the
 * view's init event. onCreate starts a composite loader holding one manual task; the init listener
 * builds the location, moment model and stage, then on the worker thread adds the texture load
 * task and completes the manual task. When the loader finishes, subclasses get onStageReady and
 * the stage is attached to the renderer root on the stage thread. setLocalHour and
 * setBoundsAndHorizon queue their work on that same thread, so they need the stage to exist first.
 */
package yo.lib.skyeraser.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.DisplayContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadRegistry;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.SkyEraserView;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

public abstract class EraserActivity extends AppCompatActivity {
    /**
     * Receives the ambient light colour computed for a requested hour; it is called on the stage
     * thread, not the UI thread.
     */
    public interface ColorCallback {
        void onColor(int color);
    }

    private SkyEraserView eraserView;
    private YoStage stage;
    private ThreadController stageThreadController;
    private MomentModel momentModel;
    private Location location;
    private LocationManager locationManager;

    private CompositeTask loader;
    private ManualTask loadingTask;
    private final int layoutId;

    public EraserActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Runs when the eraser view dispatches its event, and registers the thread it fires on as the
     * stage thread. Every stage field and the location are created only here.
     */
    private EventListener initListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            stageThreadController = new ThreadController(eraserView);
            stageThreadController.setThread(Thread.currentThread());
            ThreadRegistry.register(stageThreadController);

            // The location gets a fixed id, so the stage is always rendered for that one place.
            location = new Location(locationManager, "dummy");
            location.setLocationId("498817");
            momentModel = new MomentModel(location, "Main moment model");
            stage = new YoStage(momentModel, eraserView.renderer, null);

            // The texture task is added to the loader before the manual task is marked done, so
            // the loader's children include the texture load by the time its last placeholder
            // finishes.
            SystemContext.getInstance().worker.post(new Runnable() {
                @Override
                public void run() {
                    loader.add(stage.getTextures().requestLoadTask());
                    loadingTask.done();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Sizes are shown in whole megabytes by integer division, e.g. 268435456 bytes gives
        // 256MB.
        DebugLog.logDebug(
                "onCreate(), total memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB, " +
                "memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB"
        );

        setContentView(layoutId);

        // The shared context and bitmap manager are created only if no earlier screen made them,
        // so reopening the activity reuses the existing singletons.
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(this);
        }

        // make sure the bitmap manager is initialized
        if (BitmapManager.getInstance() == null) {
            BitmapManager.initialize(getApplicationContext());
        }

        CompositeTask loaderTask = new CompositeTask();

        locationManager = new LocationManager(this);

        TextView debugInfo = (TextView) findViewById(R.id.debugInfo);
        eraserView = new SkyEraserView(this, debugInfo);
        eraserView.eventDispatcher.add(initListener);

        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_content);
        // If the layout has no main_content container the view is built but never shown, and its
        // init event would not be expected to fire.
        if (mainContainer != null) {
            mainContainer.addView(eraserView);
        }

        // The manual task keeps the composite loader open until the init listener has queued the
        // texture load and calls done().
        loadingTask = new ManualTask();
        loaderTask.add(loadingTask);
        loader = loaderTask;
        loader.onFinishCallback = finishListener;
        loader.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stage and everything disposed in this block are created only in initListener. If that
        // event never fired, this block is skipped; the location manager and eraserView, made in
        // onCreate, are released below either way.
        if (stage != null) {
            // The controller is flagged as disposing before the stage and its models are released,
            // and is itself disposed last.
            stageThreadController.setDisposing(true);
            stage.dispose();
            stage = null;
            momentModel.dispose();
            momentModel = null;
            location.dispose();
            location = null;
            stageThreadController.dispose();
        }
        locationManager.dispose();
        locationManager = null;
        eraserView.release();
    }

    /**
     * Runs when every task in the loader has finished: the subclass hook runs first, then stage
     * setup is queued on the stage thread, where the stage and renderer are touched.
     */
    private Task.OnFinishCallback finishListener = new Task.OnFinishCallback() {
        @Override
        public void onFinish(TaskResult taskResult) {
            EraserActivity.this.onStageReady();
            stageThreadController.queueEvent(new Runnable() {
                public void run() {
                    setupStage();
                }
            });
        }
    };

    /**
     * Registers the resize listener before the first bounds update, so later root size changes
     * keep resizing the stage.
     */
    private void setupStage() {
        DisplayContainer root = eraserView.renderer.root;
        root.onResize.add(boundsListener);
        stage.init();
        stage.selectLandscape(null);
        // Integrate the stage into its parent container
        root.addChild(stage);
        updateStageBounds();
    }

    private EventListener boundsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            EraserActivity.this.updateStageBounds();
        }
    };

    /**
     * A zero width means the root has not been laid out yet; the bounds are then left unset and
     * the resize listener applies them once a size arrives.
     */
    private void updateStageBounds() {
        DisplayContainer root = eraserView.renderer.root;
        if (root.getWidth() != 0) {
            stage.setBounds(0, 0, root.getWidth(), root.getHeight());
        }
    }

    protected abstract void onStageReady();

    /**
     * The work is queued on the stage thread: it sets the moment's local hour, applies the moment
     * model so lighting is recomputed, then reads the ambient colour and passes it to the
     * callback.
     */
    protected final void setLocalHour(final float hour, final ColorCallback callback) {
        stage.getThreadController().queueEvent(new Runnable() {
            @Override
            public void run() {
                MomentModel m = stage.getStageModel().momentModel;
                stage.getStageModel().moment.setLocalRealHour(hour);
                m.apply();
                int color = stage.getStageModel().light.getAmbientLightColor();
                callback.onColor(color);
            }
        });
    }

    /**
     * Reads the stage model directly on the caller's thread, so it needs the stage built by the
     * init listener.
     */
    public float getLocalHour() {
        return stage.getStageModel().moment.getLocalRealHour();
    }

    /**
     * Bounds are set on the stage thread; the horizon level is truncated to int, e.g. 120.7
     * becomes 120, and is applied only when a landscape is loaded.
     */
    public void setBoundsAndHorizon(final float left, final float top, final float right, final float bottom, final float horizonLevel) {
        stage.getThreadController().queueEvent(new Runnable() {
            @Override
            public void run() {
                stage.setBounds(left, top, right, bottom);

                Landscape landscape = stage.getLandscape();
                if (landscape != null) {
                    landscape.info.setHorizonLevel((int) horizonLevel);
                    landscape.apply();
                }
            }
        });
    }
}
