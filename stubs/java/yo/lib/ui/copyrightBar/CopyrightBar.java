package yo.lib.ui.copyrightBar;

import rs.lib.gui.Control;
import yo.host.Host;

/**
 * Stand-in for the stage UI: the copyright line; keeps whether its background shows.
 */
public class CopyrightBar extends Control {
    private boolean backgroundVisible;

    public CopyrightBar(Host host) {
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
    }
}
