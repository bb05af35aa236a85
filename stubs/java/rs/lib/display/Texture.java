package rs.lib.display;

import android.graphics.Bitmap;

/**
 * Stand-in for the renderer's texture: no GL texture is made; setBitmap keeps a copy of the
 * pixels, as an upload would, so the bitmap may be recycled after.
 */
public class Texture {
    public TextureLoadTask.TaskBuilder loadTaskBuilder;
    private int[] pixels = new int[0];
    private int width;
    private int height;

    public void setBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** ARGB */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }
}
