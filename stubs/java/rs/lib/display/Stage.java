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
 * Touches reach the topmost visible interactive object under them (onMotion).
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
    private DisplayObject touched;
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

    /** The object that took the touch down gets its moves and its end. */
    public void dispatchMotion(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = findInteractive(this, e.getX(), e.getY());
        }
        DisplayObject target = touched;
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touched = null;
        }
        if (target != null) {
            target.onMotion.dispatch(new TouchEvent(e));
        }
    }

    private static DisplayObject findInteractive(DisplayObject dob, float x, float y) {
        if (!dob.isVisible()) {
            return null;
        }
        if (dob instanceof DisplayContainer) {
            ArrayList<DisplayObject> children = ((DisplayContainer) dob).children;
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject child = children.get(i);
                DisplayObject found = findInteractive(child, x - child.getX(), y - child.getY());
                if (found != null) {
                    return found;
                }
            }
        }
        return dob.isInteractive() && dob.hitTest(x, y) ? dob : null;
    }
}
