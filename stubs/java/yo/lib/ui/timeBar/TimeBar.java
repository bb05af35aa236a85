package yo.lib.ui.timeBar;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the time bar under the forecast; keeps its side margin.
 */
public class TimeBar extends Control {
    public float sideMargin;
}
