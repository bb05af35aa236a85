package rs.lib.display;

/**
 * Stand-in for the renderer/stage engine: finds the image pixels under a point.
 */
public class HitTester {
    public static abstract class HitCallback {
        public abstract void process(PixelSource pixels, int px, int py);
    }

    /**
     * (x, y) is in the space of dob's parent; hidden objects are skipped.
     */
    public static void hitTest(DisplayObject dob, float x, float y, HitCallback callback) {
        if (!dob.isVisible()) {
            return;
        }
        float lx = (x - dob.getX()) / dob.getScaleX();
        float ly = (y - dob.getY()) / dob.getScaleY();
        if (dob instanceof Image) {
            PixelSource pixels = ((Image) dob).pixelSource;
            if (lx >= 0 && ly >= 0 && lx < pixels.getWidth() && ly < pixels.getHeight()) {
                callback.process(pixels, (int) lx, (int) ly);
            }
        } else if (dob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) dob).children) {
                hitTest(child, lx, ly, callback);
            }
        }
    }
}
