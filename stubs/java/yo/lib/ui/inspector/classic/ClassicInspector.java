package yo.lib.ui.inspector.classic;

import rs.lib.gui.Control;
import yo.lib.model.location.moment.MomentModel;

/**
 * Stand-in for the stage UI: the weather inspector of a moment model; draws nothing.
 */
public class ClassicInspector extends Control {
    public boolean allowClip;
    public final MomentModel model;

    public ClassicInspector(MomentModel model) {
        this.model = model;
    }
}
