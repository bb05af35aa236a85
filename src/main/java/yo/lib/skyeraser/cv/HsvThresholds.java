/*
 * Derives an HSV box around a picked colour, widening the hue and saturation ranges as saturation
 * falls and clamping each bound to its channel limits. It also holds a fixed saturation and value
 * and a tolerance scaled from the composite threshold, which ColorKiller sends to native code.
 * getMinHsv and getMaxHsv return null until setColor has run.
 */
package yo.lib.skyeraser.cv;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.DebugLog;

public class HsvThresholds {

    private final float satLowDelta = 0.07f;
    /**
     * Used as the half-width of the value range on both sides.
     */
    private final float valLowDelta = 0.2f;
    private final float satHighLimit = 0.85f;
    private final float satMax = 1f;
    private final float satMin = 0f;
    private final float valMax = 1f;
    private final float valMin = 0f;
    private final float hueMax = 360f;
    private final float hueMin = 0f;

    private final float strength;
    private final float hueDelta = 10;
    private float[] minHsv;
    private float[] maxHsv;

    private float saturation;
    private float tolerance;
    private float value;

    public HsvThresholds(int compositeThreshold) {
        // Composite 50 gives strength 0.5 and tolerance 0.25.
        strength = compositeThreshold / 100f;

        saturation = 50;
        tolerance = 0 + strength * 0.5f;
        value = 0.2f;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getValue() {
        return value;
    }

    public float getTolerance() {
        // Scales the 0..1 tolerance to 0..255: 0.25 becomes 63.75.
        return tolerance * 255;
    }

    public void setColor(int pickedColor) {
        computeRanges(pickedColor);
    }

    /**
     * colorToHSV yields hue 0..360 and saturation and value 0..1. Saturation at or above 0.2 gives
     * hue ±20 and saturation ±0.2; 0.06 to 0.2 gives ±40 and ±0.15; below 0.06 spans the whole hue
     * wheel with saturation from 0 to s + 0.06. Value is always ±0.2.
     */
    private void computeRanges(int pixel) {
        float[] pixelHsv = new float[3];
        Color.colorToHSV(pixel, pixelHsv);

        float h = pixelHsv[0];
        float s = pixelHsv[1];
        float v = pixelHsv[2];
        float fixedSatLow = Float.NaN;
        float fixedSatHigh = Float.NaN;

        DebugLog.logDebug("pixel h=" + h + ", s=" + s + ", v=" + v);

        float hueDelta = 20;
        float satDelta = 0.2f;

        // Less saturated colours get wider hue and saturation ranges
        if (s < 0.3) {
            hueDelta = 20;
        }

        if (s < 0.2) {
            hueDelta = 40;
            satDelta = 0.15f;
        }


        if (s < 0.06) {
            hueDelta = 360;
            fixedSatLow = satMin;
            satDelta = 0.06f;
        }

        float satLow;
        float valLow;
        float satHigh;
        float valHigh;

        if (Float.isNaN(fixedSatLow)) {
            satLow = s - satDelta;
        } else {
            satLow = fixedSatLow;
        }

        valLow = v - valLowDelta;

        if (Float.isNaN(fixedSatHigh)) {
            satHigh = s + satDelta;
        } else {
            satHigh = fixedSatHigh;
        }

        valHigh = v + valLowDelta;

        // Example: h=200, s=0.1, v=0.5 gives hue 160..240, saturation clamped to 0..0.25 and value
        // 0.3..0.7.
        myComputeRanges(h, hueDelta, satHigh, satLow, valHigh, valLow);

    }

    /**
     * Hue is clamped rather than wrapped, so h=10 with delta 20 gives 0..30.
     */
    private void myComputeRanges(float h, float hueDelta, float satHigh, float satLow, float valHigh, float valLow) {
        minHsv = new float[3];

        minHsv[0] = Math.max(hueMin, h - hueDelta);
        minHsv[1] = Math.max(satMin, satLow);
        minHsv[2] = Math.max(valMin, valLow);

        maxHsv = new float[3];

        maxHsv[0] = Math.min(hueMax, h + hueDelta);
        maxHsv[1] = Math.min(satMax, satHigh);
        maxHsv[2] = Math.min(valMax, valHigh);

        DebugLog.logDebug("myMinHsv=" + Arrays.toString(minHsv));
        DebugLog.logDebug("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    /**
     * Returns the internal arrays themselves; setColor replaces them with new arrays.
     */
    public float[] getMinHsv() {
        return minHsv;
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }

}
