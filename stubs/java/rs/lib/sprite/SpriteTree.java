package rs.lib.sprite;

import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.PixelSource;
import rs.lib.display.Texture;

/**
 * Stand-in for the renderer/stage engine: a tree of sprites cut from one texture. With pixels,
 * each created object is an Image of them drawn at 1/scale (scale is the texture's size over
 * the size it stands for); without, a named empty object.
 */
public class SpriteTree {
    public static class Settings {
        public int mode;
    }

    public float scale = 1;
    public final String path;
    private final Texture texture;
    private final PixelSource pixelSource;
    private final Settings settings = new Settings();
    private DisplayContainer root;
    private boolean disposed;

    public SpriteTree(Texture texture, PixelSource pixelSource) {
        this(texture, pixelSource, null);
    }

    SpriteTree(Texture texture, PixelSource pixelSource, String path) {
        this.texture = texture;
        this.pixelSource = pixelSource;
        this.path = path;
    }

    /** Made on first call; null once disposed. */
    public DisplayContainer getRoot() {
        if (root == null && !disposed) {
            root = new DisplayContainer();
            root.name = path;
            if (pixelSource != null) {
                root.addChild(createDob(null));
            }
        }
        return root;
    }

    public DisplayObject createDob(String name) {
        DisplayObject dob = pixelSource != null ? new Image(pixelSource) : new DisplayObject();
        dob.name = name;
        dob.setScaleX(1 / scale);
        dob.setScaleY(1 / scale);
        return dob;
    }

    public Settings getSettings() {
        return settings;
    }

    public void dispose() {
        disposed = true;
        root = null;
    }
}
