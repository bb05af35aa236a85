package rs.lib.display;

/**
 * Stand-in for the renderer/stage engine: a rectangle of a texture.
 */
public class TextureRegion {
    public final Texture texture;
    public final Rectangle rect;

    public TextureRegion(Texture texture, Rectangle rect) {
        this.texture = texture;
        this.rect = rect;
    }
}
