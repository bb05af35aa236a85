package yo.app.panel;

import rs.lib.gui.Control;

/**
 * Stand-in for the stage UI: the wind indicator; its view is made by createView() and sits
 * between its hidden and shown x by the panel's reveal progress (0 hidden, 1 shown, at first).
 */
public class WindPanel {
    private Control view;
    private int shownX;
    private int hiddenX;
    private float progress = 1;

    public WindPanel(ScreenController owner) {
    }

    public Control getView() {
        return view;
    }

    public Control createView() {
        view = new Control();
        return view;
    }

    public void setShownX(int x) {
        shownX = x;
        setRevealProgress(progress);
    }

    public void setHiddenX(int x) {
        hiddenX = x;
        setRevealProgress(progress);
    }

    public void setRevealProgress(float progress) {
        this.progress = progress;
        if (view != null) {
            view.setX(hiddenX + (shownX - hiddenX) * progress);
        }
    }

    public void dispose() {
        if (view != null) view.dispose();
    }
}
