package yo.lib.ui.forecastPanel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the forecast cells; keeps its settings and its time bar, draws
 * nothing.
 */
public class ForecastPanel extends Control {
    public boolean isFixedWidth;
    public int topMargin;
    public float sideMargin;
    public boolean showSideFields = true;
    public float minCellWidth;
    private boolean roundTop;
    private Control timeBar;

    public void init() {
    }

    public void setTimeBar(Control timeBar) {
        this.timeBar = timeBar;
    }

    public void setRoundTop(boolean roundTop) {
        this.roundTop = roundTop;
    }
}
