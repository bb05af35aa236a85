package rs.lib.controls.layout;

import rs.lib.controls.LayoutBox;
import rs.lib.display.DisplayObject;

/**
 * Stand-in for the renderer's UI library: the visible children in a row, gap apart; the box
 * takes the row's size.
 */
public class HorizontalLayout {
    private float gap;

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void apply(LayoutBox box) {
        float x = 0;
        float height = 0;
        for (DisplayObject child : box.children) {
            if (!child.isVisible()) continue;
            if (x != 0) x += gap;
            child.setX(x);
            child.setY(0);
            x += child.getWidth();
            height = Math.max(height, child.getHeight());
        }
        box.setSize(x, height);
    }
}
