package yo.app.panel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the location name under the panels; view keeps what the screen
 * sets and draws nothing.
 */
public class LayoutPanel {
    public Control view = new Control();

    public LayoutPanel(ScreenController owner) {
    }

    public void dispose() {
        view.dispose();
    }
}
