package yo.lib.stage;

import rs.lib.display.Container;
import rs.lib.display.DisplayContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModel;

/**
 * Stand-in for the stage engine: the stage showing a landscape on a renderer. It keeps what the
 * code sets, draws nothing, and passes each moment model change to the selected landscape as a
 * stage model change. Its thread is the one that makes it.
 */
public class YoStage extends DisplayContainer {
    public static class AmelieController {
        public boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class CumulusClouds {
        private final AmelieController amelieController = new AmelieController();

        public AmelieController getAmelieController() {
            return amelieController;
        }
    }

    public static class CloudsBox {
        public final CumulusClouds cumulusClouds = new CumulusClouds();
    }

    /** The classic sky's parts the host sets. */
    public static class ClassicSky {
        public final CloudsBox cloudsBox = new CloudsBox();
    }

    public static class Textures {
        /** The stage's own textures: there are none to load here. */
        public Task requestLoadTask() {
            return new Task() {
                @Override
                protected void doStart() {
                    done();
                }
            };
        }
    }

    private final YoStageModel model;
    private final Container renderer;
    private final ThreadController threadController;
    private final Textures textures = new Textures();
    private final ClassicSky classicSky = new ClassicSky();
    public FontStyle mediumFontStyle;
    public FontStyle smallFontStyle;
    private Landscape landscape;
    private Exception landscapeError;
    private boolean play = true;
    private boolean parallaxEnabled;
    private final Point2 parallaxRotation = new Point2();
    private int hudDisclosureY;
    private final Rectangle bounds = new Rectangle(0, 0, 0, 0);

    private EventListener onMomentChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (landscape != null) {
                landscape.stageModelChange(model.update());
            }
        }
    };

    public YoStage(MomentModel momentModel, Container renderer, Object options) {
        this.renderer = renderer;
        model = new YoStageModel(momentModel);
        thread = Thread.currentThread();
        threadController = ThreadManager.getInstance().getThreadController();
        momentModel.onChange.add(onMomentChange);
    }

    public void init() {
    }

    /**
     * Detaches the landscape shown and attaches this one (initialised here if no load task did).
     */
    public void selectLandscape(Landscape landscape) {
        if (this.landscape == landscape) {
            return;
        }
        if (this.landscape != null) {
            this.landscape.detach();
            removeChild(this.landscape.getDob());
        }
        this.landscape = landscape;
        landscapeError = null;
        if (landscape != null) {
            if (landscape.getYoStage() == null) {
                landscape.init(this);
            }
            addChild(landscape.getDob());
            landscape.attach();
        }
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public void setLandscapeError(Exception e) {
        landscapeError = e;
    }

    public Exception getLandscapeError() {
        return landscapeError;
    }

    public Textures getTextures() {
        return textures;
    }

    public Container getRenderer() {
        return renderer;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public YoStageModel getStageModel() {
        return model;
    }

    public YoStageModel getModel() {
        return model;
    }

    public void setBounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        bounds.width = width;
        bounds.height = height;
    }

    @Override
    public float getWidth() {
        return bounds.width;
    }

    @Override
    public float getHeight() {
        return bounds.height;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public void setParallaxEnabled(boolean enabled) {
        parallaxEnabled = enabled;
    }

    public Point2 getParallaxRotation() {
        return parallaxRotation;
    }

    public ClassicSky getClassicSky() {
        return classicSky;
    }

    public void setParallaxRotation(float x, float y) {
        parallaxRotation.x = x;
        parallaxRotation.y = y;
    }

    public void setHudDisclosureY(int y) {
        hudDisclosureY = y;
    }

    @Override
    protected void doDispose() {
        model.momentModel.onChange.remove(onMomentChange);
        if (landscape != null) {
            landscape.dispose();
        }
    }
}
