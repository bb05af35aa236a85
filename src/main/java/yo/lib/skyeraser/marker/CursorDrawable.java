package yo.lib.skyeraser.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import rs.lib.AndroidSetup;

/**
 * Magnifier cursor drawable: each draw clears a square mask bitmap a fifth of the screen size,
 * paints a white disc, and draws the source bitmap through it with SRC_IN, so only the zoomed
 * region around the touch point shows inside the circle. A dark outline is then added, and the
 * result is drawn through the transform matrix with an optional crosshair. Callers must set the
 * source bitmap and transform matrix before drawing.
 */
public class CursorDrawable extends Drawable {
    private final Paint basePaint;
    private final Paint circlePaint;
    private final Paint crosshairPaint;
    private final Paint maskPaint;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    private float touchX;
    private float touchY;
    private int offsetX;
    private int offsetY;
    private final int cursorSize;
    private int centerOffset;

    /**
     * Copied from the scale matrix in setScaleMatrix; index 0 is its x scale and stays 0 until
     * that method is called.
     */
    private float[] matrixValues = new float[9];
    private Matrix transformMatrix;
    private Matrix scaleMatrix;
    private Rect clipRect;
    private boolean showCrosshair;
    private final Canvas maskCanvas;
    private final Matrix tempMatrix;

    public CursorDrawable() {
        this.cursorSize = AndroidSetup.getScreenSize() / 5;

        this.basePaint = new Paint();
        this.basePaint.setAntiAlias(true);

        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStrokeWidth(1.0f);
        this.circlePaint.setColor(Color.WHITE);
        this.circlePaint.setStyle(Paint.Style.FILL);

        this.crosshairPaint = new Paint();
        this.crosshairPaint.setAntiAlias(false);
        this.crosshairPaint.setColor(Color.BLACK);
        this.crosshairPaint.setStyle(Paint.Style.STROKE);

        this.maskPaint = new Paint();
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setDither(true);
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        this.tempMatrix = new Matrix();

        this.maskBitmap = Bitmap.createBitmap(cursorSize, cursorSize, Bitmap.Config.ARGB_8888);
        this.maskCanvas = new Canvas(maskBitmap);
    }

    /**
     * After recycling, draw does nothing because makeMaskedBitmap returns null.
     */
    public void recycle() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    public void draw(Canvas canvas) {
        Bitmap b = makeMaskedBitmap(sourceBitmap);
        if (b != null) {
            drawBitmapAt(canvas, centerOffset, centerOffset, b);
        }
    }

    /**
     * The transform matrix is applied inside save/restore so it does not leak into the caller's
     * canvas. The crosshair arms are a tenth of cursorSize each way from the centre, e.g. 21
     * pixels for a 216-pixel cursor.
     */
    private void drawBitmapAt(Canvas canvas, float left, float top, Bitmap bitmap) {
        canvas.save();
        canvas.concat(transformMatrix);
        canvas.drawBitmap(bitmap, left, top, null);
        if (showCrosshair) {
            float centerX = left + (bitmap.getWidth() / 2);
            float centerY = top + (bitmap.getHeight() / 2);
            int CH_SIZE = cursorSize / 10;
            canvas.drawLine((int) centerX, (int) (centerY - CH_SIZE), (int) centerX, (int) (centerY + CH_SIZE), this.crosshairPaint);
            canvas.drawLine((int) (centerX - CH_SIZE), (int) centerY, (int) (centerX + CH_SIZE), (int) centerY, this.crosshairPaint);
        }
        canvas.restore();
    }

    /**
     * Reuses the one mask bitmap for every call, so the returned bitmap is overwritten by the next
     * draw.
     */
    private Bitmap makeMaskedBitmap(Bitmap bitmap) {
        if (maskBitmap == null) {
            return null;
        }

        maskBitmap.eraseColor(Color.TRANSPARENT);

        float halfSize = cursorSize / 2.0f;
        maskCanvas.drawCircle(halfSize, halfSize, halfSize, this.circlePaint);

        // Integer division before conversion: a 1080-wide bitmap with cursorSize 216 gives 5, and
        // any bitmap narrower than cursorSize gives 0.
        float bitmapScale = bitmap.getWidth() / cursorSize;
        // Moving the source by minus this offset puts the touch point at the mask centre: touch x
        // 300, offset 0 and half size 108 draw the bitmap at -192, so pixel 300 lands at 108.
        float translateX = touchX - offsetX - halfSize;
        float translateY = touchY - offsetY - halfSize;

        // zoom the source bitmap around the cursor center, on top of the current scale
        float currentScale = matrixValues[0];
        Matrix newCursorScale = new Matrix();
        newCursorScale.setScale(currentScale + bitmapScale, bitmapScale + currentScale, cursorSize / 2, cursorSize / 2);
        maskCanvas.save();
        maskCanvas.concat(newCursorScale);
        // SRC_IN keeps only source pixels where the white disc was painted, cutting the zoomed
        // image to the circle.
        maskCanvas.drawBitmap(bitmap, -translateX, -translateY, maskPaint);
        maskCanvas.restore();

        // The outline is drawn after the masked image so the ring sits on top of it.
        maskCanvas.drawCircle(halfSize, halfSize, halfSize, crosshairPaint);
        return maskBitmap;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        // the round cursor leaves its corners transparent
        return PixelFormat.TRANSLUCENT;
    }

    public void setSourceBitmap(Bitmap value) {
        this.sourceBitmap = value;
    }

    public void setTouchPosition(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    public void setCrosshairWidth(int width) {
        this.crosshairPaint.setStrokeWidth(width);
    }

    public void setTransformMatrix(Matrix matrix) {
        this.transformMatrix = matrix;
    }

    public void setClipRect(Rect clipRect) {
        this.clipRect = clipRect;
    }

    public void setShowCrosshair(boolean value) {
        this.showCrosshair = value;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * The values are copied at call time, so later changes to the matrix take effect only when
     * this is called again.
     */
    public void setScaleMatrix(Matrix scaleMatrix) {
        this.scaleMatrix = scaleMatrix;
        scaleMatrix.getValues(matrixValues);
    }
}
