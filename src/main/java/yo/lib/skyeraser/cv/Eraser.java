/*
 * Builds a circular stamp bitmap sized by stroke width and, for each touch, fills in only the
 * circle pixels that pass a colour test against the pixel under the touch. The same stamp instance
 * is then appended to the current ErasePath. setStrokeWidth (also called by the constructor) must
 * run before eraseColor to allocate the stamp and mask. startPath must run before eraseColor,
 * because eraseColor writes to currentPath and the listener. stopPath clears the path, so a later
 * eraseColor needs a new startPath.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import yo.lib.skyeraser.core.path.ErasePath;
import yo.lib.skyeraser.core.path.ObservablePathListener;
import yo.lib.skyeraser.core.path.PathListener;
import yo.lib.skyeraser.util.Logger;

/**
 * Builds a circular stamp, paints the stamp pixels whose colour passes for the pixel under the
 * touch point (ColorUtils.hsvDistance), and adds the stamp to the current ErasePath.
 */
public class Eraser {
    /**
     * SRC mode overwrites stamp pixels instead of blending, and without antialiasing the circle's
     * pixels are either fully transparent or opaque red, so circleMask holds a clean in/out test.
     */
    private Paint paint;
    /**
     * Always even after setStrokeWidth, so strokeWidth / 2 is an exact radius.
     */
    private int strokeWidth;
    /**
     * Row-major ARGB copy of the drawn circle, size*size entries; a nonzero entry marks a stamp
     * pixel inside the circle.
     */
    private int[] circleMask;
    private Bitmap eraseBitmap;
    private Canvas canvas;
    private PathListener pathListener;
    private ErasePath currentPath;

    public Eraser(float initialStrokeWidth) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setColor(Color.RED);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        setStrokeWidth(initialStrokeWidth);
    }

    private void buildMask() {
        // Frees the previous stamp before allocating a new one. A width of 0 makes createBitmap
        // throw, since bitmap sizes must be positive.
        recycle();

        int radius = Math.round(strokeWidth) / 2;
        int size = Math.round(strokeWidth);

        eraseBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(eraseBitmap);
        circleMask = new int[size * size];

        canvas.drawColor(Color.TRANSPARENT);
        // Width 20 gives a 20x20 bitmap with a circle centred at (10,10) and radius 10.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, radius, paint);
        eraseBitmap.getPixels(
                circleMask, 0, eraseBitmap.getWidth(), 0, 0,
                eraseBitmap.getWidth(), eraseBitmap.getHeight()
        );

        // The circle is only needed in circleMask; clearing the bitmap leaves an empty stamp for
        // eraseColor to fill.
        eraseBitmap.eraseColor(Color.TRANSPARENT);
    }

    public void recycle() {
        // Frees the stamp but keeps the field reference; buildMask replaces it.
        if (eraseBitmap != null) {
            eraseBitmap.recycle();
        }
    }

    public void eraseColor(Bitmap bitmap, int xDest, int yDest) {
        Logger.logVerbose("SkyColorEraser", "eraseColor: bmpXStart=%d, bmpYStart=%d", xDest, yDest);

        // left/top clamp at 0 and right/bottom at the bitmap size, giving the clipped window to
        // read; eraseMask is the unclipped stamp placement.
        int radius = Math.round(strokeWidth) / 2;
        int left = xDest - radius > 0 ? xDest - radius : 0;
        int top = yDest - radius > 0 ? yDest - radius : 0;
        int right = xDest + radius < bitmap.getWidth() ? xDest + radius : bitmap.getWidth();
        int bottom = yDest + radius < bitmap.getHeight() ? yDest + radius : bitmap.getHeight();

        Rect rect = new Rect(left, top, right, bottom);
        Rect eraseMask = new Rect(
                xDest - radius, yDest - radius,
                xDest + radius, yDest + radius
        );
        Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Off-bitmap touches return before anything reaches the path or listener.
        if (!bitmapRect.contains(xDest, yDest)) {
            Logger.logVerbose("SkyColorEraser", "eraseColor: skipping point.");
            return;
        }
        int pivotColor = bitmap.getPixel(xDest, yDest);

        // Clears the previous point's matches, because the same stamp instance is reused for every
        // point.
        eraseBitmap.eraseColor(Color.TRANSPARENT);

        int pixelColor;
        int[] hsvPixel = new int[4];
        int[] hsvPivot = new int[4];
        int[] pixels = new int[rect.width() * rect.height()];
        bitmap.getPixels(pixels, 0, rect.width(), left, top, rect.width(), rect.height());

        int xOffset = 0;
        int yOffset = 0;

        // Offsets shift stamp coordinates into the clipped pixel array. Example: xDest = 3 with
        // radius 10 gives eraseMask.left = -7 and rect.left = 0, so xOffset = 7 and stamp column 7
        // reads window column 0.
        if (eraseMask.left < rect.left) {
            xOffset = rect.left - eraseMask.left;
        }

        if (eraseMask.top < rect.top) {
            yOffset = rect.top - eraseMask.top;
        }

        for (int y = 0; y < canvas.getHeight(); y++) {
            for (int x = 0; x < canvas.getWidth(); x++) {
                int pixelOffset = canvas.getWidth() * y + x;

                if (circleMask[pixelOffset] == 0) {
                    continue;
                }

                int xt = eraseMask.left + x;
                int yt = eraseMask.top + y;

                // Rect.contains excludes the right and bottom edges, so xt == width is skipped
                // here.
                if (xt < 0 || xt > bitmap.getWidth() || yt < 0 || yt > bitmap.getHeight()
                        || !bitmapRect.contains(xt, yt)) {
                    continue;
                }

                pixelColor = pixels[(x - xOffset) + (y - yOffset) * rect.width()];

                ColorUtils.toHsv(pixelColor, hsvPixel);
                ColorUtils.toHsv(pivotColor, hsvPivot);

                // Matching pixels are painted opaque at stamp coordinates, not bitmap coordinates.
                if (ColorUtils.hsvDistance(hsvPixel, hsvPivot) > 0) {
                    canvas.drawPoint(x, y, paint);
                }
            }
        }

        // Throws NullPointerException if startPath has not run or stopPath has cleared the path.
        currentPath.addPoint(xDest, yDest, eraseBitmap);

        // Only observable listeners are told the path changed; a plain PathListener hears only
        // onPathStarted.
        if (pathListener instanceof ObservablePathListener) {
            ((ObservablePathListener) pathListener).notifyChanged();
        }

        Logger.logVerbose("SkyColorEraser", "eraseColor: finished");
    }

    public void setPathListener(PathListener pathListener) {
        this.pathListener = pathListener;
    }

    public void setStrokeWidth(float strokeWidth) {
        Logger.logVerbose("SkyColorEraser", "setStrokeWidth: strokeWidth=%f", strokeWidth);
        // Truncates, then rounds odd values up: 15.7 becomes 15, then 16. Every call rebuilds the
        // stamp and mask.
        this.strokeWidth = (int) strokeWidth;
        if (this.strokeWidth % 2 != 0) {
            this.strokeWidth += 1;
        }
        buildMask();
    }

    public void startPath() {
        Logger.logVerbose("SkyColorEraser", "startPath");
        currentPath = new ErasePath();
        // Needs a listener already set; otherwise onPathStarted throws NullPointerException.
        currentPath.setRadius(strokeWidth / 2);
        pathListener.onPathStarted(currentPath);
    }

    public void stopPath() {
        Logger.logVerbose("SkyColorEraser", "stopPath");
        currentPath = null;
    }
}
