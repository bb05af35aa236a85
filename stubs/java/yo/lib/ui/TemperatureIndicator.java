package yo.lib.ui;

import rs.lib.gui.Control;
import yo.lib.model.location.moment.MomentModel;

/**
 * Stand-in for the stage UI: the temperature of a moment model; draws nothing.
 */
public class TemperatureIndicator extends Control {
    public final MomentModel model;

    public TemperatureIndicator(MomentModel model) {
        this.model = model;
    }
}
