/*
 * Rectangle helpers for the editor: growing one rect to cover another while keeping its aspect
 * ratio, linear interpolation between two rects, and a matrix that scales a bitmap to a width and
 * aligns its bottom.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class RectUtils {

    /**
     * Fit rect b to rect A
     */
    public static void fitRectInside(RectF bRect, RectF aRect) {
        // The code grows b about its center until it covers a, keeping b's aspect ratio, then
        // slides b so no edge of a is left uncovered; b is never shrunk. For a = (0,0,200,200) and
        // b = (100,125,200,175), aspect 2, the width step gives (50,100,250,200), the height step
        // (-50,50,350,250), and the slide moves the top to 0, ending at (-50,0,350,200).
        final float aspect = bRect.width() / bRect.height();

        if (bRect.width() < aRect.width()) {
            final float widthDiff = bRect.width() - aRect.width();
            // widthDiff is negative here, so inset grows b by half of it on each side and grows
            // the height by the same amount divided by the aspect.
            bRect.inset(widthDiff / 2, widthDiff / aspect / 2);
        }

        if (bRect.height() < aRect.height()) {
            final float heightDiff = bRect.height() - aRect.height();
            bRect.inset(heightDiff * aspect / 2, heightDiff / 2);
        }

        if (bRect.width() >= aRect.width() && bRect.height() >= aRect.height()) {

            // The slide runs only once b is at least as large as a in both directions.
            if (bRect.left > aRect.left) {
                bRect.offsetTo(aRect.left, bRect.top);
            }

            if (bRect.top > aRect.top) {
                bRect.offsetTo(bRect.left, aRect.top);
            }

            if (bRect.right < aRect.right) {
                bRect.offset(aRect.right - bRect.right, 0);
            }

            if (bRect.bottom < aRect.bottom) {
                bRect.offset(0, aRect.bottom - bRect.bottom);
            }
        }
    }

    public static void interpolateRect(RectF result, float progress, RectF from, RectF to) {
        // Progress 0 gives from and 1 gives to; at 0.25 a left edge going from 0 to 100 is 25.
        result.left = from.left * (1 - progress) + to.left * progress;
        result.top = from.top * (1 - progress) + to.top * progress;
        result.right = from.right * (1 - progress) + to.right * progress;
        result.bottom = from.bottom * (1 - progress) + to.bottom * progress;
    }

    public static void setScaleMatrix(int bitmapWidth, int bitmapHeight, Rect bounds, Matrix matrix) {
        // Scales to the bounds' width and puts the bitmap's bottom on the bounds' bottom: a
        // 1000x800 bitmap in bounds (0,0,500,600) scales by 0.5 to 400 high and moves down 200.
        // Both steps are appended to whatever the matrix already holds.
        final float scale = (float) bounds.width() / bitmapWidth;
        final float tx = bounds.left;
        final float ty = bounds.top + bounds.height() - bitmapHeight * scale;
        matrix.postScale(scale, scale);
        matrix.postTranslate(tx, ty);
    }
}
