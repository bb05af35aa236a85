package rs.lib.display;

import java.util.ArrayList;

import rs.lib.event.EventDispatcher;

/**
 * Stand-in for the renderer/stage engine: a display object holding children in drawing order.
 */
public class DisplayContainer extends DisplayObject {
    public ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();
    public EventDispatcher onResize = new EventDispatcher();

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        child.setStage(stage);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.parent = null;
            child.setStage(null);
        }
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    @Override
    void setStage(Stage stage) {
        super.setStage(stage);
        for (DisplayObject child : new ArrayList<DisplayObject>(children)) {
            child.setStage(stage);
        }
    }
}
