package rs.lib.font;

/**
 * Stand-in for the renderer: a text style (a size in pixels).
 */
public class FontStyle {
    public final float size;

    public FontStyle(float size) {
        this.size = size;
    }
}
