/*
 * Wraps a native "hsv" library that processes pixels around a touch point from a source bitmap
 * into a freshly allocated result bitmap, optionally with a mask. The threshold setters push their
 * values into native state. setCompositeThreshold also rebuilds an HsvThresholds and passes it to
 * ColorUtils, so the native path (eraseAt) and the Java path (eraseAtPoint) work from the same
 * thresholds. A result bitmap must be set before either erase call, because both take its size.
 * setPickedColor narrows the HSV bounds around a colour and sends them to both sides.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.IntRange;

public class ColorKiller {

    private static final String TAG = ColorKiller.class.getCanonicalName();
    public static final int[] defaultTolerance = new int[]{40, 10, 10};
    /**
     * Fixed at construction and passed unchanged as the radius to both native processHsv and
     * ColorUtils.erasePoint.
     */
    private final int pixelRadius;

    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap maskBitmap;

    // defaults

    float hueScale = 15;
    float saturationScale = 0.8f;
    float valueScale = 0.8f;

    /**
     * These three are sent to native code only when one of their setters runs; changing the
     * composite threshold does not resend them.
     */
    private float hueThreshold = 70;
    private float saturationThreshold = 0.15f;
    private float valueThreshold = 70;

    /**
     * Annotated range is 0..255; the default 50 becomes an HsvThresholds strength of 0.5.
     */
    private int compositeThreshold = 50;
    /**
     * Replaced on every composite change, and a new instance has no picked colour, so its min/max
     * arrays stay null until setPickedColor runs again.
     */
    private HsvThresholds hsvThresholds = new HsvThresholds(compositeThreshold);

    static {
        // Loads the native library when the class initializes, before any native method can be
        // called; if it is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("hsv");
    }

    public ColorKiller(int pixelRadius) {
        this.pixelRadius = pixelRadius;
        // Sends the default composite's thresholds to native code and ColorUtils, so both start in step.
        setCompositeThreshold(compositeThreshold);
    }

    public int getCompositeThreshold() {
        return compositeThreshold;
    }

    public void setCompositeThreshold(@IntRange(from = 0, to = 255) int threshold) {
        // Order: native composite first, then a new HsvThresholds, then its derived values to
        // native code, then ColorUtils. Example: 50 gives tolerance 0.25, sent as 63.75, with
        // saturation 50 and value 0.2.
        compositeThreshold = threshold;
        updateCompositeThreshold(compositeThreshold);
        hsvThresholds = new HsvThresholds(compositeThreshold);
        updateThresholdValues(hsvThresholds.getSaturation(), hsvThresholds.getValue(), hsvThresholds.getTolerance());
        ColorUtils.applyThresholds(hsvThresholds);
    }

    /**
     * Returns false without work when no source is set or the truncated point falls outside the
     * source. Otherwise it allocates a blank result of the same size and calls native code.
     * resultBitmap must already be non-null.
     */
    public boolean eraseAt(float x, float y) {
        boolean result = false;

        if (sourceBitmap != null) {
            int bitmapHeight = sourceBitmap.getHeight();
            int bitmapWidth = sourceBitmap.getWidth();
            // The cast truncates toward zero, so y = -0.5 becomes row 0 and passes the bounds
            // check.
            int row = (int) y;
            int column = (int) x;

            if (row >= 0 && row < bitmapHeight && column >= 0 && column < bitmapWidth) {
                // A new blank ARGB_8888 bitmap each call, so every call starts from an empty
                // result rather than from earlier output.
                resultBitmap = Bitmap.createBitmap(
                        resultBitmap.getWidth(),
                        resultBitmap.getHeight(), Bitmap.Config.ARGB_8888
                );

                if (maskBitmap != null) {
                    processHsv(sourceBitmap, resultBitmap, maskBitmap, row, column, pixelRadius);
                } else {
                    processHsv(sourceBitmap, resultBitmap, null, row, column, pixelRadius);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Unlike eraseAt, this has no null or bounds checks; it needs resultBitmap set and allocates a
     * blank result before handing off to ColorUtils.
     */
    public void eraseAtPoint(Point erasePoint) {
        resultBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        ColorUtils.erasePoint(erasePoint, sourceBitmap, resultBitmap, maskBitmap, pixelRadius);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public void setResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
    }


    private void updateThresholds() {
        // Sends hue, saturation and value, in that order, into native parameters labelled sat, val
        // and tex.
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public void setHueThreshold(float hueThreshold) {
        this.hueThreshold = hueThreshold;
        updateThresholds();
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public void setSaturationThreshold(float saturationThreshold) {
        this.saturationThreshold = saturationThreshold;
        updateThresholds();
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    public void setValueThreshold(float valueThreshold) {
        this.valueThreshold = valueThreshold;
        updateThresholds();
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
    }

    /**
     * Computes ranges on the current thresholds object, shares it with ColorUtils, then sends the
     * per-channel bounds to native code: hue in degrees 0..360, saturation and value in 0..1.
     */
    public void setPickedColor(int pickedColor) {
        HsvThresholds t = hsvThresholds;

        t.setColor(pickedColor);

        ColorUtils.applyThresholds(hsvThresholds);

        updateHSVThresholds(
                t.getMinHsv()[0], t.getMaxHsv()[0],
                t.getMinHsv()[1], t.getMaxHsv()[1],
                t.getMinHsv()[2], t.getMaxHsv()[2]);
    }

    /**
     * Recycles the mask's pixel memory and clears the field, so later erase calls pass a null
     * mask; the caller must not keep using that bitmap.
     */
    public void releaseMask() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    private native void updateThresholdValues(float satThreshold, float valThreshold,
                                              float texThreshold);

    private native void processHsv(Bitmap source, Bitmap result, Bitmap mask, int row,
                                   int column, int radius);

    private native void updateHSVThresholds(float minH, float maxH, float minS, float maxS,
                                            float minV, float maxV);

    private native void updateCompositeThreshold(int compositeThreshold);

}
