package rs.lib.graphics;

import android.graphics.Bitmap;

import rs.lib.bitmap.BitmapData;

/**
 * Pixels
 *      Java Bitmap data is an array of ints
 *      bitmap bitmapData is also an array of ints
 *      but the red and blue channels are swapped,
 *      so pixels should be normalised with normalizePixels(),
 *      fully transparent pixels become 0xffffff
 */
public class PixelUtils {

    public static int[] getPixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Rows are packed with stride w, so pixel (x, y) is at index y*w + x.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /**
     * Works in place and returns the same array.
     */
    public static int[] normalizePixels(int[] pixels) {
        for (int i = pixels.length - 1; i >= 0; i--) {
            int p = pixels[i];
            // Swaps bits 0-7 with bits 16-23 and keeps alpha and green: 0x80112233 becomes
            // 0x80332211.
            pixels[i] = ((p >> 16) & 0x000000ff) | (p & 0xff00ff00) | ((p << 16) & 0x00ff0000);
            // The mask keeps only the alpha byte, so the sign extension of >> does not matter.
            // Every alpha-0 pixel becomes 0x00ffffff, whatever its colour.
            if ((pixels[i] >> 24 & 0xff) == 0) {
                pixels[i] = 0xffffff;
            }
        }
        return pixels;
    }

    public static BitmapData toBitmapData(Bitmap bitmap) {
        int[] pixels = getPixels(bitmap);
        normalizePixels(pixels);
        return BitmapData.fromPixels(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

}
