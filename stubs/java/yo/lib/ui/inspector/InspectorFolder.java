package yo.lib.ui.inspector;

import rs.lib.gui.Control;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.classic.ClassicInspector;

/**
 * Stand-in for the stage UI: the folder holding the inspector (its view, set in by the stage
 * margin) and the temperature indicator; keeps whether it may expand and that the screen
 * turned. Draws nothing.
 */
public class InspectorFolder extends Control {
    private final ClassicInspector inspector;
    private int margin;
    private boolean expandable;
    private boolean rotated;

    public InspectorFolder(ClassicInspector inspector, TemperatureIndicator indicator) {
        this.inspector = inspector;
        addChild(inspector);
        addChild(indicator);
    }

    public Control getView() {
        return inspector;
    }

    public void setStageHorizontalMargin(int margin) {
        this.margin = margin;
        invalidate();
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void wasRotated() {
        rotated = true;
    }

    @Override
    protected void doLayout() {
        inspector.setX(margin);
    }
}
