package rs.lib.bitmap;

/**
 * Pixels of an image as ints, row by row.
 */
public class BitmapData {
    public int[] pixels;
    public int width;
    public int height;

    public static BitmapData fromPixels(int[] pixels, int width, int height) {
        BitmapData data = new BitmapData();
        data.pixels = pixels;
        data.width = width;
        data.height = height;
        return data;
    }
}
