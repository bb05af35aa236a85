/*
 * Turns horizontal drags on a view into an hour of the day in [0, 24) and reports each new value
 * to Observers as a Float. setPixelsPerHour must be called before drags arrive, because it sets
 * the drag-to-hour scale.
 */
package yo.lib.skyeraser.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;

public class HourScrollController extends Observable implements View.OnTouchListener {

    private GestureDetector gestureDetector;
    private float hour = 0f;
    private float pixelsPerHour;

    public HourScrollController(Context context) {
        ScrollListener listener = new ScrollListener();
        gestureDetector = new GestureDetector(context, listener);
    }

    public void setPixelsPerHour(float pixelsPerHour) {
        this.pixelsPerHour = pixelsPerHour;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // distanceX is old minus new position, so negating it makes a drag to the right add
            // hours. Example: at 100 px per hour, a 50 px drag right adds 0.5, taking 23.8 to
            // 24.3, which wraps to 0.3; a 0.5 drag left from 0.2 gives -0.3, which the +24 step
            // turns into 23.7.
            float diff = -distanceX;
            diff /= pixelsPerHour;

            hour += diff;
            hour %= 24;
            hour = (hour + 24) % 24;

            // Observable only notifies after setChanged.
            setChanged();
            notifyObservers(hour);

            return true;
        }
    }

}
