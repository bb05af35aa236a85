package rs.lib.display;

import rs.lib.event.EventDispatcher;

/**
 * Stand-in for the renderer/stage engine: a display object keeps the place, scale, visibility
 * and light the code gives it and draws nothing. stage and thread are set while it is under a
 * Stage. Touches given to it by the Stage reach onMotion (Stage.TouchEvent).
 */
public class DisplayObject {
    public String name;
    public DisplayContainer parent;
    public Stage stage;
    public Thread thread;
    public Rectangle hitArea;
    /** The light vector last given by VectorUtil.applyLight, or null. */
    public float[] light;
    public final EventDispatcher onMotion = new EventDispatcher();
    protected boolean myIsDisposed;
    private boolean visible = true;
    private boolean interactive;
    private float x;
    private float y;
    private float scaleX = 1;
    private float scaleY = 1;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }

    /**
     * A point in this object's own space against hitArea, else against its size.
     */
    public boolean hitTest(float x, float y) {
        Rectangle r = hitArea != null ? hitArea : new Rectangle(0, 0, getWidth(), getHeight());
        return x >= r.x && y >= r.y && x < r.x + r.width && y < r.y + r.height;
    }

    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        doDispose();
    }

    protected void doDispose() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    void setStage(Stage stage) {
        if (this.stage == stage) {
            return;
        }
        if (this.stage != null) {
            this.stage = null;
            doStageRemoved();
        }
        if (stage != null) {
            this.stage = stage;
            thread = stage.thread;
            doStageAdded();
        }
    }
}
