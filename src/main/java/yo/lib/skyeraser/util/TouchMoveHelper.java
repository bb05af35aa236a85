/*
 * Turns single-pointer drags into translation matrices applied to a matrix shared with the owner.
 * On each move the delta since the last position becomes a translation that the EditorListener may
 * adjust or reject with null; an accepted matrix is post-concatenated onto the base matrix. The
 * owner can pause tracking, so moves go unhandled, and resume it from a later event; up or cancel
 * clears the state. When the tracked pointer lifts while another stays down, tracking passes to
 * that pointer without a jump.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import yo.lib.skyeraser.core.editor.EditorListener;

public class TouchMoveHelper {

    /**
     * Owned by the caller; every accepted move is appended to it in place.
     */
    private final Matrix baseMatrix;

    private final EditorListener editorListener;

    /**
     * After a move this holds the listener's returned matrix, and the next move resets and reuses
     * that same object.
     */
    private Matrix currentMatrix = new Matrix();

    private float[] matrixValues = new float[9];

    private boolean active = false;

    /**
     * -1 means no pointer is tracked.
     */
    private int pointerId = -1;

    private Point downPoint;

    private float lastX, lastY;

    public TouchMoveHelper(Matrix baseMatrix, EditorListener editorListener) {
        this.baseMatrix = baseMatrix;
        this.editorListener = editorListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        boolean handled = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts tracking the first pointer and turns tracking on, even if
                // it was paused.
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                active = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                // While paused, moves are unhandled and the last position is not updated; resume
                // re-syncs it.
                if (!active) {
                    handled = false;
                    break;
                }
                int pointerIndex = event.findPointerIndex(pointerId);
                float currentX = event.getX(pointerIndex);
                float currentY = event.getY(pointerIndex);

                // With the last position at (100, 50) and the pointer now at (112, 47), the
                // translation is (12, -3).
                float deltaX = event.getX(pointerIndex) - lastX;
                float deltaY = event.getY(pointerIndex) - lastY;

                currentMatrix.reset();
                currentMatrix.postTranslate(deltaX, deltaY);

                Matrix updateMatrix = editorListener.applyMatrix(currentMatrix);
                // A null from the listener rejects the move; the last position still advances, so
                // the rejected distance is not carried into the next delta.
                if (updateMatrix == null) {
                    lastX = currentX;
                    lastY = currentY;
                    handled = false;
                    break;
                }

                // postConcat applies the accepted translation after the existing transform.
                baseMatrix.postConcat(updateMatrix);
                currentMatrix = updateMatrix;

                currentMatrix.getValues(matrixValues);

                lastX = currentX;
                lastY = currentY;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                reset();
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                // Reported as unhandled even when the tracked pointer changes here.
                handlePointerUp(event);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void handlePointerUp(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        // If the tracked pointer lifted, the other of the first two pointers takes over and the
        // last position is reset to it, so the next move measures from there instead of jumping.
        if (event.getPointerId(actionIndex) == pointerId) {
            downPoint = new Point();

            downPoint.set((int) event.getX(actionIndex), (int) event.getY(actionIndex));

            int newPointerIndex;

            if (actionIndex == 0) {
                pointerId = event.getPointerId(1);
                newPointerIndex = 1;
            } else {
                pointerId = event.getPointerId(0);
                newPointerIndex = 0;
            }

            int pointerIndex = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);

            Logger.logVerbose("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newPointerIndex, lastX, lastY);
        } else {
            // Another pointer lifted and indices may shift, so the tracked pointer's position is
            // re-read by its id.
            int pointerIndex = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
        }
    }

    /**
     * Reactivates tracking and takes the last position from the given event, so the drag continues
     * from where the pointer is now rather than where pause happened.
     */
    public void resume(MotionEvent event) {
        Logger.logVerbose("TouchMoveHelper", "resume: event=%s", event);

        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEventCompat.ACTION_POINTER_UP) {
            handlePointerUp(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
        }

        active = true;
    }

    public void pause() {
        Logger.logVerbose("TouchMoveHelper", "pause");
        active = false;
    }

    /**
     * Called on up or cancel; afterwards moves stay unhandled until a new down.
     */
    public void reset() {
        active = false;

        lastX = lastY = 0;
        pointerId = -1;
        downPoint = null;
    }

    public boolean isActive() {
        return active;
    }
}
