package rs.lib.ui;

import android.view.MotionEvent;

import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

/**
 * Stand-in for the renderer's UI library: drags its target's touches over pages. The position
 * runs from 0 (page 0) to -range (page 1) along the direction. onStart at the first move of a
 * drag, onScroll at each position change, onFinish once the position has settled: a release
 * settles on the nearer page, at once (no animation here). Contain, align modes and offsets
 * are kept only.
 */
public class Scroller {
    public EventDispatcher onStart = new EventDispatcher();
    public EventDispatcher onScroll = new EventDispatcher();
    public EventDispatcher onFinish = new EventDispatcher();
    public boolean elastic = true;
    private String direction = "horizontal";
    private int containMode;
    private int alignMode;
    private float startOffset;
    private float endOffset;
    private float range;
    private float position;
    private int pageIndex;
    private DisplayObject target;
    private float downAt;
    private float downPosition;
    private boolean dragging;

    private final EventListener motionListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            MotionEvent e = ((Stage.TouchEvent) event).motion;
            float at = "vertical".equals(direction) ? e.getY() : e.getX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downAt = at;
                    downPosition = position;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        dragging = true;
                        onStart.dispatch(new Event("start"));
                    }
                    float p = downPosition + at - downAt;
                    setPosition(elastic ? p : Math.max(-range, Math.min(0, p)));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        scrollTo(-range * Math.round(Math.max(0, Math.min(1, -position / range))));
                    }
                    break;
            }
        }
    };

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setContainMode(int mode) {
        containMode = mode;
    }

    public void setAlignMode(int mode) {
        alignMode = mode;
    }

    public void setStartOffset(float offset) {
        startOffset = offset;
    }

    public void setEndOffset(float offset) {
        endOffset = offset;
    }

    public float getRange() {
        return range;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setTarget(DisplayObject target) {
        if (this.target != null) this.target.onMotion.remove(motionListener);
        this.target = target;
        if (target != null) target.onMotion.add(motionListener);
    }

    public float getPosition() {
        return position;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Goes to the page at once. */
    public void setPageIndex(int index) {
        pageIndex = index;
        setPosition(-range * index);
    }

    /** Puts the position back on the current page after a range change. */
    public void update() {
        setPosition(-range * pageIndex);
    }

    /** Moves to the position and settles there. */
    public void scrollTo(float position) {
        pageIndex = range == 0 ? 0 : Math.round(-position / range);
        setPosition(position);
        onFinish.dispatch(new Event("finish"));
    }

    public void dispose() {
        setTarget(null);
    }

    private void setPosition(float position) {
        this.position = position;
        onScroll.dispatch(new Event("scroll"));
    }
}
