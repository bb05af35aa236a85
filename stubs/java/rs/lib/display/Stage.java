package rs.lib.display;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.thread.ThreadManager;
import rs.lib.ui.ValidatedSprite;

/**
 * Stand-in for the renderer/stage engine: the root of a renderer's display tree. Its size is
 * the surface's; it keeps the objects queued for validation and hit-tests its tree. A queued
 * object asks for a frame: validate() runs on the stage thread's next turn, as a frame would.
 * Touches reach the interactive objects under them (onMotion), from the topmost up.
 */
public class Stage extends DisplayContainer {
    public static class DisplayInfo {
        public float dpiScale = 1;
    }

    /** A touch in stage space. */
    public static class TouchEvent extends Event {
        public final MotionEvent motion;

        public TouchEvent(MotionEvent motion) {
            super("motion");
            this.motion = motion;
        }
    }

    private ArrayList<DisplayObject> validateQueue = new ArrayList<DisplayObject>() {
        @Override
        public boolean add(DisplayObject dob) {
            if (!framePending) {
                framePending = true;
                ThreadManager.getInstance().getThreadController().post(frame);
            }
            return contains(dob) || super.add(dob);
        }
    };
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            validate();
        }
    };
    private boolean framePending;
    private final DisplayInfo displayInfo = new DisplayInfo();
    private boolean roundCorners;
    private final ArrayList<DisplayObject> touched = new ArrayList<DisplayObject>();
    private float width;
    private float height;

    public Stage() {
        stage = this;
        thread = Thread.currentThread();
    }

    public ArrayList<DisplayObject> getValidateQueue() {
        return validateQueue;
    }

    /** Lays out what is queued, and what that queues in turn. */
    public void validate() {
        framePending = false;
        for (int pass = 0; pass < 20 && !validateQueue.isEmpty(); pass++) {
            ArrayList<DisplayObject> list = new ArrayList<DisplayObject>(validateQueue);
            validateQueue.clear();
            for (DisplayObject dob : list) {
                ((ValidatedSprite) dob).validate();
            }
        }
    }

    public DisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public boolean hasRoundCorners() {
        return roundCorners;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        onResize.dispatch(null);
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    /**
     * Calls back for each image under the point (x, y), given in the container's space.
     */
    public void hitTest(DisplayContainer container, float x, float y, HitTester.HitCallback callback) {
        for (DisplayObject child : container.children) {
            HitTester.hitTest(child, x, y, callback);
        }
    }

    /**
     * A touch goes to the interactive objects on the path from the topmost visible object under
     * it up to the root, deepest first; those that took the down get its moves and its end. An
     * object neither interactive nor inside an interactive one lets touches through. True while
     * some object has the touch.
     */
    public boolean dispatchMotion(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched.clear();
            ArrayList<DisplayObject> path = path(this, e.getX(), e.getY(), false);
            for (int i = 0; path != null && i < path.size(); i++) {
                if (path.get(i).isInteractive()) touched.add(path.get(i));
            }
        }
        ArrayList<DisplayObject> targets = new ArrayList<DisplayObject>(touched);
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touched.clear();
        }
        for (DisplayObject dob : targets) {
            dob.onMotion.dispatch(new TouchEvent(e));
        }
        return !targets.isEmpty();
    }

    private static ArrayList<DisplayObject> path(DisplayObject dob, float x, float y, boolean inInteractive) {
        if (!dob.isVisible()) {
            return null;
        }
        ArrayList<DisplayObject> path = null;
        inInteractive |= dob.isInteractive();
        if (dob instanceof DisplayContainer) {
            ArrayList<DisplayObject> children = ((DisplayContainer) dob).children;
            for (int i = children.size() - 1; i >= 0 && path == null; i--) {
                DisplayObject child = children.get(i);
                path = path(child, x - child.getX(), y - child.getY(), inInteractive);
            }
        }
        if (path == null && inInteractive && dob.hitTest(x, y)) {
            path = new ArrayList<DisplayObject>();
        }
        if (path != null) {
            path.add(dob);
        }
        return path;
    }
}
