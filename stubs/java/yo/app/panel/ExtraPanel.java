package yo.app.panel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the extra controls (the forecast arrow). Its view keeps what the screen sets and draws nothing.
 */
public class ExtraPanel {
    private final Control view = new Control();

    public ExtraPanel(ScreenController owner) {
    }

    public Control getView() {
        return view;
    }

    public void moveTo(int x, int y) {
        view.setX(x);
        view.setY(y);
    }

    public void dispose() {
        view.dispose();
    }
}
