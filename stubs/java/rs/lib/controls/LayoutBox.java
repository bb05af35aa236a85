package rs.lib.controls;

import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.gui.Control;

/**
 * Stand-in for the renderer's UI library: a control whose layout places its children.
 */
public class LayoutBox extends Control {
    private final HorizontalLayout layout;

    public LayoutBox(HorizontalLayout layout) {
        this.layout = layout;
    }

    @Override
    protected void doLayout() {
        layout.apply(this);
    }
}
