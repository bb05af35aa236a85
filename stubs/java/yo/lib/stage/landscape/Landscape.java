package yo.lib.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.event.EventDispatcher;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Stand-in for the stage engine: a landscape, a tree of parts under myRootPart with the land
 * part myLandPart. init(YoStage) builds the tree and runs doInit; contributePreloadTask gathers
 * the parts' preload tasks; attach/detach show and hide it; stage model changes reach
 * doStageModelChange and the attached parts. stage is the renderer's Stage, used for hit tests.
 */
public class Landscape {
    public LandscapeInfo info;
    public String textureDpiDir;
    public EventDispatcher onHostEvent = new EventDispatcher();
    public Stage stage;
    protected LandscapePart myRootPart;
    protected LandscapePart myLandPart;
    protected boolean myIsDisposed;
    private YoStage myYoStage;
    private Exception myContentError;
    private boolean myIsInvalid;
    private float myParallaxFocalLength;
    private float myParallaxDistanceToLand;
    private float[] myLandParallaxRadius = new float[2];

    public void init(YoStage yoStage) {
        myYoStage = yoStage;
        stage = yoStage.getRenderer().root;
        myRootPart = new LandscapePart("root", null);
        myLandPart = new LandscapePart("land", null);
        myRootPart.add(myLandPart);
        myRootPart.init(this);
        doInit();
    }

    public void contributePreloadTask(CompositeTask task) {
        myRootPart.contributePreloadTask(task, myYoStage);
    }

    public void attach() {
        myRootPart.attach();
    }

    public void detach() {
        myRootPart.detach();
    }

    public void stageModelChange(YoStageModelDelta delta) {
        doStageModelChange(delta);
        myRootPart.stageModelChange(delta);
    }

    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        doDispose();
    }

    public DisplayObject getDob() {
        return myRootPart.getDob();
    }

    public YoStage getYoStage() {
        return myYoStage;
    }

    public YoStageModel getStageModel() {
        return myYoStage.getStageModel();
    }

    public LandscapePart getLand() {
        return myLandPart;
    }

    public String getTextureDir() {
        return info != null ? info.getDirUrl() : null;
    }

    public void setContentError(Exception error) {
        myContentError = error;
    }

    public Exception getContentError() {
        return myContentError;
    }

    public void invalidate() {
        myIsInvalid = true;
    }

    /** After invalidate(), applies the whole stage model again. */
    public void apply() {
        if (!myIsInvalid) {
            return;
        }
        myIsInvalid = false;
        YoStageModelDelta all = new YoStageModelDelta();
        all.all = true;
        doStageModelChange(all);
    }

    public void notifyOnSeasonLoadStart() {
    }

    public void notifyOnSeasonLoadFinish(Task task) {
    }

    public void setLandParallaxRadiusVector(float x, float y) {
        myLandParallaxRadius[0] = x;
        myLandParallaxRadius[1] = y;
    }

    public void setParallaxFocalLength(float length) {
        myParallaxFocalLength = length;
    }

    public void setParallaxDistanceToLand(float distance) {
        myParallaxDistanceToLand = distance;
    }

    public boolean wantSky() {
        return true;
    }

    public float getVectorScale() {
        return 1;
    }

    protected void doInit() {
    }

    protected void doDispose() {
        myRootPart.dispose();
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
    }

    protected float doGetLandPointAlpha(float localX, float localY) {
        return 0;
    }
}
