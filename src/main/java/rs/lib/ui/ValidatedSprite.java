package rs.lib.ui;

import rs.lib.DebugLog;
import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;
import rs.lib.display.Rectangle;
import rs.lib.event.EventDispatcher;

/**
 * Sprite with its own size, content visibility and play state.
 *  - setSize()/setWidth()/setHeight() set myWasResized, dispatch onResize and call invalidate() when content is visible
 *  - invalidate() queues the sprite on the stage, doLayout() is called on validation while content is visible
 *  - content visibility and play flags are propagated to ValidatedSprite children
 */
public class ValidatedSprite extends DisplayContainer {

    private boolean myIsValid = true;

    private EventDispatcher myOnAfterLayout;

    protected float myWidth = 50;
    protected float myHeight = 50;

    protected boolean myWasResized = false;

    protected boolean myIsPlay = true;

    protected boolean myIsContentVisible = false; /* should not be updated by subclasses */

    protected boolean myIsContentPlay = false; /* should not be updated by subclasses */

    protected boolean myInvalidateOnContentVisible = true;

    public EventDispatcher onResize = new EventDispatcher();

    /**
     * Visibility is checked first because content play requires content visibility.
     * validateContentVisible re-checks play only when visibility changes, so play is validated
     * again here for the case where only the parent's play state differs.
     */
    @Override
    public void doStageAdded() {
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    public void doStageRemoved() {
        // Same order as doStageAdded: visibility first, then play, which depends on it.
        validateContentVisible();
        validateContentPlay();
    }

    /**
     * Sets the visibility and revalidates the content visibility.
     */
    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        validateContentVisible();
    }

    /**
     * Sets bounds of this component
     */
    public void setBounds(float x, float y, float width, float height) {
        // NaN compares unequal to everything, so without these checks the equality test below
        // would never return early.
        if (Float.isNaN(width)) {
            DebugLog.logSevere("width is NaN " + getClass().getName() + ", skipped");
            return;
        }
        if (Float.isNaN(height)) {
            DebugLog.logSevere("height is NaN " + getClass().getName() + ", skipped");
            return;
        }
        // Unchanged bounds return here, so there is no onResize dispatch and no invalidation.
        if (getX() == x && getY() == y && myWidth == width && myHeight == height) {
            return;
        }
        setX(x);
        setY(y);
        setSize(width, height);
    }

    /**
     * Sets bounds of this component
     */
    public void setBounds(Rectangle r) {
        setBounds(r.x, r.y, r.width, r.height);
    }


    /**
     * Sets a new size to this component. The layout does not occur immediately.
     *
     * @param width  new width
     * @param height new height
     */
    public void setSize(float width, float height) {
        // Only a real change sets myWasResized. It stays true until doValidate runs doLayout while
        // the content is visible.
        if (myWidth == width && myHeight == height) {
            return;
        }
        myWasResized = true;
        myWidth = width;
        myHeight = height;
        // An interactive sprite gets a hit area matching its size. An existing hit area keeps its
        // origin and takes only the new width and height.
        if (isInteractive() && hitArea == null) {
            hitArea = new Rectangle(0, 0, width, height);
        }
        if (hitArea != null) {
            hitArea.width = width;
            hitArea.height = height;
        }
        // While the content is hidden, no validation is queued. setContentVisible invalidates when
        // the content becomes visible, if myInvalidateOnContentVisible is set, so the layout still
        // happens.
        if (myIsContentVisible) {
            invalidate();
        }
        // Listeners are notified at once, even though layout is deferred, so they see the new size
        // before doLayout has run.
        onResize.dispatch(null);
    }

    public void setWidth(float width) {
        setSize(width, myHeight);
    }

    public void setHeight(float height) {
        setSize(myWidth, height);
    }

    /**
     * This method should be overridden by subclasses to call setSize() on subcomponents
     *
     * This method (doLayout) is called on validation while the content is visible.
     *
     * See also:
     *  - setSize(float width, float height)
     */
    protected void doLayout() {
    }

    /**
     * Returns current value of width in pixels
     */
    public float getWidth() {
        return myWidth;
    }

    /**
     * Returns current value of height in pixels
     */
    public float getHeight() {
        return myHeight;
    }

    /**
     * Set play for this displayObject
     */
    public void setPlay(boolean isPlay) {
        if (myIsPlay == isPlay) {
            return;
        }
        myIsPlay = isPlay;
        validateContentPlay();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    /**
     * Validate and set content visibility. A detached sprite is not content visible.
     */
    protected void validateContentVisible() {
        // The content is visible only if this sprite is visible, has a parent, is on a stage and
        // its ValidatedSprite parent's content is visible. So a hidden ancestor hides the whole
        // subtree.
        boolean isContentVisible = isVisible() && parent != null && stage != null;
        if (parent instanceof ValidatedSprite) {
            ValidatedSprite disp = ((ValidatedSprite) parent);
            isContentVisible = isContentVisible && disp.isContentVisible();
        }

        // Children are walked only when this sprite's flag actually changes.
        if (myIsContentVisible == isContentVisible) {
            return;
        }

        setContentVisible(isContentVisible);

        // Children are validated after this flag is set because each child reads its parent's
        // isContentVisible().
        validateChildrenContentVisible();
        validateContentPlay();
    }

    /**
     * Sets content visibility flag for this sprite. Override this method to react to the visibility change
     * @param isContentVisible
     */
    protected void setContentVisible(boolean isContentVisible) {
        if (myIsContentVisible == isContentVisible) return;
        myIsContentVisible = isContentVisible;
        // doContentVisible runs before invalidate(), so overrides can prepare content before
        // layout is queued.
        doContentVisible(isContentVisible);
        if (isContentVisible && myInvalidateOnContentVisible) {
            invalidate();
        }
    }

    /**
     * Called when the content visibility changes, override to react.
     */
    protected void doContentVisible(boolean v) {
    }

    /**
     * This is implantation of depth-first search of components tree
     */
    private void validateChildrenContentVisible() {
        int length = children.size();
        for (int i = 0; i < length; i++) {
            DisplayObject child = getChildAt(i);
            if (child instanceof ValidatedSprite) {
                ValidatedSprite component = (ValidatedSprite) child;
                if (component.myIsDisposed) {
                    // do not continue if a child is being disposed
                    return;
                } else {
                    component.validateContentVisible();
                }
            }
        }
    }

    public boolean isContentVisible() {
        return myIsContentVisible;
    }

    /**
     * Validates myIsContentPlay flag and applies validation recursively.
     */
    private void validateContentPlay() {
        // Play requires visible content, this sprite's own play flag and the parent's content
        // play.
        boolean isContentPlay = myIsContentVisible && myIsPlay;
        if (parent instanceof ValidatedSprite) {
            ValidatedSprite disp = ((ValidatedSprite) parent);
            isContentPlay = isContentPlay && disp.myIsContentPlay;
        }

        if (myIsContentPlay == isContentPlay) {
            return;
        }

        setContentPlay(isContentPlay);
        // Parent first, then children, because each child reads its parent's myIsContentPlay.
        validateChildrenContentPlay();
    }

    /**
     * Sets play flag for this sprite. Override this method to react to the flag changes.
     * @param isContentPlay
     */
    protected void setContentPlay(boolean isContentPlay) {
        if (myIsContentPlay == isContentPlay) return;
        myIsContentPlay = isContentPlay;
        doContentPlay(isContentPlay);
    }

    /**
     * Recursively validates the content play flag of the children.
     */
    private void validateChildrenContentPlay() {
        int length = children.size();
        for (int i = 0; i < length; i++) {
            DisplayObject child = getChildAt(i);
            if (child instanceof ValidatedSprite) {
                ValidatedSprite component = (ValidatedSprite) child;
                if (component.myIsDisposed) {
                    // do not continue if a child is being disposed
                    return;
                } else {
                    component.validateContentPlay();
                }
            }
        }
    }

    /**
     * Called when the content play flag changes, override to react.
     */
    protected void doContentPlay(boolean v) {
    }


    /**
     * Sets scale for all direction. Runs super setScaleX/setScaleY automatically.
     * @param value new scale
     */
    public void setScale(float value) {
        // Returns early only when both scales already hold the value.
        if (getScaleX() == value && getScaleY() == value) {
            return;
        }
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * Returns current scale. Returns the scaleX property
     */
    public float getScale() {
        return getScaleX();
    }

    /**
     * Marks the component as invalid and queues it for validation on the stage
     */
    public void invalidate() {
        myIsValid = false;
        // Off stage, the sprite is only flagged invalid. It is queued when invalidate() runs
        // again, for example from setContentVisible.
        if (stage != null) {
            stage.getValidateQueue().add(this);
        }
    }


    public void validate() {
        // Validation on a thread other than the sprite's is logged with a stack trace, but it
        // still proceeds.
        if (stage != null && thread != Thread.currentThread()) {
            DebugLog.logErrorWithStack("RsBox.validate() bad thread=" + Thread.currentThread() + ", myThread=" + thread);
        }
        // Repeated calls run doValidate at most once per invalidate(). A disposed sprite never
        // lays out.
        if (myIsValid || myIsDisposed) {
            return;
        }
        // The flag is set before doValidate, so an invalidate() made during layout queues a new
        // pass instead of being cleared.
        myIsValid = true;
        doValidate();
    }

    /**
     * Runs doLayout() while the content is visible and notifies onAfterLayout listeners.
     */
    protected void doValidate() {
        // A hidden invalid sprite is marked valid without layout and keeps myWasResized. It relies
        // on setContentVisible invalidating it later.
        if (myIsContentVisible) {
            doLayout();
            myWasResized = false;
            if (myOnAfterLayout != null) myOnAfterLayout.dispatch(null);
        }
    }

    /**
     * This method will make your component layout right after this call.
     */
    public void apply() {
        // Lays out synchronously if the sprite is invalid, and does nothing if it is already
        // valid.
        validate();
    }


    public EventDispatcher getOnAfterLayout() {
        // Created lazily. Until something asks for it, doValidate skips the dispatch.
        if (myOnAfterLayout == null) myOnAfterLayout = new EventDispatcher();
        return myOnAfterLayout;
    }

}
