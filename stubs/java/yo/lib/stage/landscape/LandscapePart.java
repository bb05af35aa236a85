package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;
import rs.lib.task.CompositeTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Stand-in for the stage engine: a node of a landscape's part tree. The landscape runs the
 * hooks: doInit when the part joins an initialised landscape, doContributePreloadTask when the
 * landscape is loaded, doAttach/doDetach as it is shown and hidden (the part's display object
 * joins its parent part's), doStageModelChange while attached, doDispose at the end.
 */
public class LandscapePart {
    public final String name;
    protected String myPath;
    protected boolean myIsAutoContentContainer = true;
    protected boolean myIsAttached;
    protected DisplayContainer myContentContainer;
    protected YoStageModel stageModel;
    protected Landscape myLandscape;
    private LandscapePart myParent;
    private final ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
    private DisplayContainer myDob;
    private float myParallaxDistance;

    public LandscapePart(String name, String dir) {
        this.name = name;
        myPath = dir;
    }

    public void add(LandscapePart part) {
        part.myParent = this;
        myChildren.add(part);
        if (myLandscape != null) {
            part.init(myLandscape);
        }
        if (myIsAttached) {
            part.attach();
        }
    }

    public Landscape getLandscape() {
        return myLandscape;
    }

    /** A container made on first call; with myIsAutoContentContainer it is the content container too. */
    public DisplayObject getDob() {
        if (myDob == null) {
            myDob = new DisplayContainer();
            myDob.name = name;
            if (myIsAutoContentContainer) {
                myContentContainer = myDob;
            }
        }
        return myDob;
    }

    public DisplayContainer getContentContainer() {
        getDob();
        return myContentContainer;
    }

    public void setContentContainer(DisplayContainer container) {
        myContentContainer = container;
    }

    public void setParallaxDistance(float distance) {
        myParallaxDistance = distance;
    }

    protected void doInit() {
    }

    protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
    }

    protected void doDispose() {
    }

    void init(Landscape landscape) {
        myLandscape = landscape;
        stageModel = landscape.getStageModel();
        doInit();
        for (LandscapePart part : myChildren) {
            part.init(landscape);
        }
    }

    void contributePreloadTask(CompositeTask task, YoStage stage) {
        doContributePreloadTask(task, stage);
        for (LandscapePart part : myChildren) {
            part.contributePreloadTask(task, stage);
        }
    }

    void attach() {
        myIsAttached = true;
        if (myParent != null) {
            myParent.myDob.addChild(getDob());
        }
        doAttach();
        for (LandscapePart part : myChildren) {
            part.attach();
        }
    }

    void detach() {
        for (LandscapePart part : myChildren) {
            part.detach();
        }
        doDetach();
        myIsAttached = false;
        if (myParent != null) {
            myParent.myDob.removeChild(myDob);
        }
    }

    void stageModelChange(YoStageModelDelta delta) {
        if (!myIsAttached) {
            return;
        }
        doStageModelChange(delta);
        for (LandscapePart part : myChildren) {
            part.stageModelChange(delta);
        }
    }

    void dispose() {
        for (LandscapePart part : myChildren) {
            part.dispose();
        }
        doDispose();
    }
}
