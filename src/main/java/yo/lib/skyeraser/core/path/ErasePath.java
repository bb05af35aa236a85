package yo.lib.skyeraser.core.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One brush stroke of the Eraser: its stamps come one by one, each a square of side 2 * radius
 * whose painted pixels are the ones to erase around the stamp's centre.
 */
public class ErasePath {
    private int radius;
    private int lastX, lastY;
    private Bitmap stamp;

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * The stamp is the Eraser's own bitmap, cleared by its next call: draw it before that.
     */
    public void addPoint(int x, int y, Bitmap stamp) {
        lastX = x;
        lastY = y;
        this.stamp = stamp;
    }

    /**
     * Paints the latest stamp, centred on its point, onto a canvas over the erased bitmap.
     */
    public void drawLastStamp(Canvas canvas) {
        canvas.drawBitmap(stamp, lastX - radius, lastY - radius, null);
    }
}
