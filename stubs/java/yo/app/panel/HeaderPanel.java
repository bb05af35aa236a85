package yo.app.panel;

import rs.lib.gui.Control;
import yo.app.App;

/**
 * Stand-in for the stage UI: the header (location, time, current weather). Its view keeps what the screen sets and draws nothing.
 */
public class HeaderPanel {
    private final Control view = new Control();

    public HeaderPanel(App owner) {
    }

    public Control getView() {
        return view;
    }

    public void dispose() {
        view.dispose();
    }
}
