package yo.tv;

import rs.lib.gui.Control;
import yo.app.App;

/**
 * Stand-in for the stage UI: the TV's weather details, at least minWidth wide; draws nothing.
 */
public class DetailsPanel extends Control {
    private float minWidth;

    public DetailsPanel(App app) {
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
        if (getWidth() < minWidth) setWidth(minWidth);
    }

    public void setPanelY(float y) {
        setY(y);
    }
}
