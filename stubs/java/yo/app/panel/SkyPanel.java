package yo.app.panel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the sky and weather details; its content sits in its view. It has
 * no extra or bottom view here. Its views keep what the screen sets and draw nothing.
 */
public class SkyPanel {
    private final Control view = new Control();
    private final Control contentView = new Control();

    public SkyPanel(ScreenController owner) {
        view.addChild(contentView);
    }

    public Control getView() {
        return view;
    }

    public Control getContentView() {
        return contentView;
    }

    public Control getExtraView() {
        return null;
    }

    public static Control getBottomView() {
        return null;
    }

    public void dispose() {
        view.dispose();
    }
}
