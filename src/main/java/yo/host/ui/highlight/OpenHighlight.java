package yo.host.ui.highlight;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Marks a view (the organizer's "Open..." row) by a highlight background while it shows; dismiss
 * gives the view its own background back. A null view shows nothing.
 */
public class OpenHighlight {
    private final View view;
    private Drawable background;
    private boolean showing;

    public OpenHighlight(View view) {
        this.view = view;
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        if (view != null) {
            background = view.getBackground();
            view.setBackgroundColor(Color.argb(96, 255, 200, 0));
        }
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        if (view != null) {
            view.setBackground(background);
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
