package rs.lib.display;

import java.util.ArrayList;

/**
 * Stand-in for the renderer/stage engine: the root of a renderer's display tree. Its size is
 * the surface's; it keeps the objects queued for validation and hit-tests its tree.
 */
public class Stage extends DisplayContainer {
    private ArrayList<DisplayObject> validateQueue = new ArrayList<DisplayObject>();
    private float width;
    private float height;

    public Stage() {
        stage = this;
        thread = Thread.currentThread();
    }

    public ArrayList<DisplayObject> getValidateQueue() {
        return validateQueue;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        onResize.dispatch(null);
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    /**
     * Calls back for each image under the point (x, y), given in the container's space.
     */
    public void hitTest(DisplayContainer container, float x, float y, HitTester.HitCallback callback) {
        for (DisplayObject child : container.children) {
            HitTester.hitTest(child, x, y, callback);
        }
    }
}
