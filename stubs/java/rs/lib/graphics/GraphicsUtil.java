package rs.lib.graphics;

import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;

/**
 * Stand-in for the renderer: display-tree helpers.
 */
public class GraphicsUtil {
    /** Adds child to parent (attach true) or takes it out (false). */
    public static void attach(DisplayContainer parent, DisplayObject child, boolean attach) {
        if (attach && child.parent != parent) {
            parent.addChild(child);
        } else if (!attach && child.parent == parent) {
            parent.removeChild(child);
        }
    }

    public static float getWidth(DisplayObject dob) {
        return dob.getWidth();
    }

    public static float getHeight(DisplayObject dob) {
        return dob.getHeight();
    }
}
