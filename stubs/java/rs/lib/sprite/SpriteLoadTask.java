package rs.lib.sprite;

import rs.lib.display.Container;
import rs.lib.task.CompositeTask;

/**
 * Stand-in for the renderer/stage engine: a task that makes a sprite tree for a renderer.
 */
public class SpriteLoadTask extends CompositeTask {
    protected Container myRenderer;
    protected SpriteTree mySpriteTree;

    public SpriteLoadTask(Container renderer) {
        myRenderer = renderer;
    }

    public SpriteTree getSpriteTree() {
        return mySpriteTree;
    }
}
