package yo.app.view.bottom;

import rs.lib.gui.Control;
import yo.app.App;

/**
 * Stand-in for the stage UI: the bar at the screen's bottom; draws nothing.
 */
public class BottomPanel extends Control {
    public BottomPanel(App app) {
    }

    public void init() {
    }
}
