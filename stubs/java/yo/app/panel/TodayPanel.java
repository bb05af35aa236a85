package yo.app.panel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: today's summary below the panels. Its view keeps what the screen sets and draws nothing.
 */
public class TodayPanel {
    private final Control view = new Control();

    public TodayPanel(ScreenController owner) {
    }

    public Control getView() {
        return view;
    }

    public void dispose() {
        view.dispose();
    }
}
