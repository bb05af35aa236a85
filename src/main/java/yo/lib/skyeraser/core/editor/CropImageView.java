/*
 * One matrix maps sampled-bitmap pixels to view pixels. place rebuilds it from the stored
 * placement or a cover fit, gestures compose onto it, and the getters invert it and multiply by
 * sampleSize to report full-resolution pixels. place does nothing before the view has a size and a
 * photo, which is why onSizeChanged calls it again. setRealPhotoSampleSize does not re-place, so
 * it must come before setPhotoBitmap or setLandscapeOrientationInfo to take effect.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import rs.lib.geom.Size;
import yo.lib.stage.landscape.LandscapeInfo.OrientationInfo;

/**
 * Shows the sampled photo to be placed on the screen: one finger pans, two pinch to zoom. The
 * placement is read and restored in full-resolution photo pixels: the photo point at the view's
 * centre (pivot) and the photo size the view shows (undisclosed size). Without a stored placement
 * the photo covers the view, centred.
 */
public class CropImageView extends View {

    public interface CropEventListener {
        void onEditorReset();
    }

    private Bitmap photo;
    /**
     * Full-resolution pixels per bitmap pixel; kept at least 1.
     */
    private int sampleSize = 1;
    private int orientation;
    private OrientationInfo placement;
    private CropEventListener listener;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private boolean dragging;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the content under the fingers still while
                // pinching.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setCropEventListener(CropEventListener listener) {
        this.listener = listener;
    }

    public void setRealPhotoSampleSize(int sampleSize) {
        // Clamping keeps zero or negative values from dividing or zeroing the placement maths.
        this.sampleSize = Math.max(1, sampleSize);
    }

    public void setPhotoBitmap(Bitmap photo, int orientation) {
        this.photo = photo;
        this.orientation = orientation;
        place();
    }

    /**
     * Null forgets the placement: the photo covers the view again and the listener hears of it.
     */
    public void setLandscapeOrientationInfo(OrientationInfo info) {
        placement = info;
        place();
        // Only forgetting a placement is reported; restoring one is silent.
        if (info == null && listener != null) {
            listener.onEditorReset();
        }
    }

    public PointF getPhotoPivot() {
        // The view centre is mapped back to bitmap pixels, then scaled up: with sampleSize 4 and
        // centre at bitmap (100, 50), the pivot is (400, 200).
        float[] p = {getWidth() / 2f, getHeight() / 2f};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(p);
        return new PointF(p[0] * sampleSize, p[1] * sampleSize);
    }

    public Size getUndisclosedSize() {
        // The matrix holds only uniform scale and translation, so one unit's mapped radius is the
        // scale. Example: scale 0.5, view 1080 wide, sampleSize 2 gives 1080 / 0.5 * 2 = 4320
        // photo pixels.
        float scale = matrix.mapRadius(1f);
        return new Size(getWidth() / scale * sampleSize, getHeight() / scale * sampleSize);
    }

    private void place() {
        if (photo == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale;
        float px, py;
        if (placement != null && placement.getPivot() != null && placement.getUndisclosedSize() != null
                && placement.getUndisclosedSize().width > 0) {
            // Inverse of getUndisclosedSize, from the width alone: view 1080, sampleSize 2, stored
            // width 4320 gives scale 0.5.
            scale = getWidth() * sampleSize / placement.getUndisclosedSize().width;
            px = placement.getPivot().x / sampleSize;
            py = placement.getPivot().y / sampleSize;
        } else {
            // The larger ratio makes both sides fill the view. Example: photo 2000x1000 in view
            // 1080x1920 gives ratios 0.54 and 1.92, so 1.92, and the width overflows.
            scale = Math.max((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
            px = photo.getWidth() / 2f;
            py = photo.getHeight() / 2f;
        }
        matrix.setScale(scale, scale);
        // Shifts the scaled pivot onto the view centre.
        matrix.postTranslate(getWidth() / 2f - px * scale, getHeight() / 2f - py * scale);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event before panning is decided.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Pans only if the previous event also had exactly one pointer, measured from that event's
        // position.
        if (action == MotionEvent.ACTION_MOVE && dragging && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            invalidate();
        }
        // Lifting one of two fingers arrives with two pointers, so dragging turns off. The next
        // one-finger move only resets lastX and lastY instead of jumping by the gap between
        // fingers.
        dragging = event.getPointerCount() == 1 && action != MotionEvent.ACTION_UP;
        lastX = event.getX();
        lastY = event.getY();
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing a recycled bitmap throws, so it is skipped.
        if (photo != null && !photo.isRecycled()) {
            canvas.drawBitmap(photo, matrix, paint);
        }
    }
}
