package yo.app.view.screen;

import yo.app.App;
import yo.lib.ui.forecastPanel.ForecastPanel;

/**
 * Stand-in for the stage UI: the forecast panel of the main screen; its view is the panel.
 */
public class ForecastPanelController {
    private final ForecastPanel panel = new ForecastPanel();

    public ForecastPanelController(App app) {
    }

    public ForecastPanel getView() {
        return panel;
    }

    public ForecastPanel getPanel() {
        return panel;
    }

    public void dispose() {
        panel.dispose();
    }
}
