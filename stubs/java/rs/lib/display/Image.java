package rs.lib.display;

/**
 * Stand-in for the renderer/stage engine: shows a texture region (draws nothing); its pixels
 * are what the hit test reads.
 */
public class Image extends DisplayObject {
    public final PixelSource pixelSource;

    public Image(Texture texture) {
        this(new PixelSource(new TextureRegion(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()))));
    }

    public Image(PixelSource pixelSource) {
        this.pixelSource = pixelSource;
    }

    @Override
    public float getWidth() {
        return pixelSource.getWidth() * getScaleX();
    }

    @Override
    public float getHeight() {
        return pixelSource.getHeight() * getScaleY();
    }
}
