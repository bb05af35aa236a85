package rs.lib.display;

/**
 * Stand-in for the renderer/stage engine: reads the pixels of a texture region.
 */
public class PixelSource {
    private final TextureRegion region;

    public PixelSource(TextureRegion region) {
        this.region = region;
    }

    /** ARGB of the pixel at (x, y) of the region. */
    public int readPixel(int x, int y) {
        return region.texture.getPixel((int) region.rect.x + x, (int) region.rect.y + y);
    }

    public int getWidth() {
        return (int) region.rect.width;
    }

    public int getHeight() {
        return (int) region.rect.height;
    }
}
