package rs.lib.color;

import rs.lib.display.DisplayObject;

/**
 * Stand-in for the renderer/stage engine: light vectors (r, g, b in 0..1); applyLight keeps a
 * copy on the display object instead of tinting it.
 */
public class VectorUtil {
    public static float[] create() {
        return new float[] {1, 1, 1};
    }

    public static void setFromColor(float[] v, int color) {
        v[0] = ((color >> 16) & 0xff) / 255f;
        v[1] = ((color >> 8) & 0xff) / 255f;
        v[2] = (color & 0xff) / 255f;
    }

    public static void applyLight(DisplayObject dob, float[] v) {
        dob.light = v.clone();
    }
}
