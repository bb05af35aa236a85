package yo.app.panel;

import yo.app.App;
import yo.lib.ui.timeBar.TimeBar;

/**
 * Stand-in for the stage UI: the time bar; its view is its root.
 */
public class TimeBarPanel {
    private final TimeBar view = new TimeBar();

    public TimeBarPanel(App app) {
    }

    public TimeBar getView() {
        return view;
    }

    public TimeBar getRoot() {
        return view;
    }

    public void dispose() {
        view.dispose();
    }
}
