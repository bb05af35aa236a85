package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * The Java twin of the native "hsv" library (src/main/c/hsv.c): the same colour test and the same
 * erased region, on the thresholds last applied. Colours are compared in integer HSV: hue 0..359,
 * saturation and value 0..255.
 */
public class ColorUtils {

    // Below this saturation (0..255) or value (0..1) a colour is grey or dark: its hue is not compared.
    private static float saturation = 50;
    private static float value = 0.2f;
    private static float tolerance = 63.75f;
    // The picked colour's box (null until a colour is picked): when set, it alone decides.
    private static float[] minHsv, maxHsv;

    public static void applyThresholds(HsvThresholds thresholds) {
        saturation = thresholds.getSaturation();
        value = thresholds.getValue();
        tolerance = thresholds.getTolerance();
        minHsv = thresholds.getMinHsv();
        maxHsv = thresholds.getMaxHsv();
    }

    /**
     * out: hue, saturation, value, alpha.
     */
    public static void toHsv(int argb, int[] out) {
        int r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
        int max = Math.max(r, Math.max(g, b));
        int d = max - Math.min(r, Math.min(g, b));
        int h = 0;
        if (d != 0) {
            h = max == r ? 60 * (g - b) / d : max == g ? 120 + 60 * (b - r) / d : 240 + 60 * (r - g) / d;
            if (h < 0) {
                h += 360;
            }
        }
        out[0] = h;
        out[1] = max == 0 ? 0 : 255 * d / max;
        out[2] = max;
        out[3] = (argb >>> 24);
    }

    /**
     * What is left of the tolerance after the distance of a from b, so > 0 when a passes for b's
     * colour. The distance is the saturation and value differences plus twice the hue difference
     * in degrees, the hue counting only when neither colour is grey or dark.
     */
    public static float hsvDistance(int[] a, int[] b) {
        boolean hueless = a[1] < saturation || b[1] < saturation || a[2] < value * 255 || b[2] < value * 255;
        int dh = Math.abs(a[0] - b[0]);
        dh = Math.min(dh, 360 - dh);
        int d = Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]) + (hueless ? 0 : 2 * dh);
        return tolerance - d;
    }

    private static boolean matches(int[] hsv, int[] seed) {
        if (minHsv == null) {
            return hsvDistance(hsv, seed) > 0;
        }
        return hsv[0] >= minHsv[0] && hsv[0] <= maxHsv[0] && hsv[1] / 255f >= minHsv[1]
                && hsv[1] / 255f <= maxHsv[1] && hsv[2] / 255f >= minHsv[2] && hsv[2] / 255f <= maxHsv[2];
    }

    /**
     * Writes into result (source's size, blank) the source pixels to erase: the region of matching
     * pixels joined to the point (4-neighbours) within radius of it. Where the mask (source's size,
     * may be null) is not transparent, pixels are neither erased nor crossed.
     */
    public static void erasePoint(Point point, Bitmap source, Bitmap result, Bitmap mask, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] src = new int[w * h];
        source.getPixels(src, 0, w, 0, 0, w, h);
        int[] kept = new int[w * h];
        if (mask != null) {
            mask.getPixels(kept, 0, w, 0, 0, w, h);
        }
        int[] out = new int[w * h];
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int[] seed = new int[4], hsv = new int[4];
        int top = 0;
        toHsv(src[point.y * w + point.x], seed);
        stack[top++] = point.y * w + point.x;
        seen[point.y * w + point.x] = true;
        while (top > 0) {
            int i = stack[--top], x = i % w, y = i / w;
            toHsv(src[i], hsv);
            if ((kept[i] >>> 24) != 0 || !matches(hsv, seed)) {
                continue;
            }
            out[i] = src[i];
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                int dx = nx - point.x, dy = ny - point.y;
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && dx * dx + dy * dy <= radius * radius && !seen[ny * w + nx]) {
                    seen[ny * w + nx] = true;
                    stack[top++] = ny * w + nx;
                }
            }
        }
        result.setPixels(out, 0, w, 0, 0, w, h);
    }
}
