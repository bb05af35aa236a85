package rs.lib.controls;

import android.view.MotionEvent;

import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.gui.Control;

/**
 * Stand-in for the renderer's UI library: a button keeps its skin and icon (drawing nothing);
 * after init() a tap (a touch that ends on it) dispatches onAction.
 */
public class Button extends Control {
    public EventDispatcher onAction = new EventDispatcher();
    private DisplayObject skin;
    private Image icon;

    public void init() {
        setInteractive(true);
        onMotion.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (((Stage.TouchEvent) e).motion.getActionMasked() == MotionEvent.ACTION_UP) {
                    onAction.dispatch(new Event("action"));
                }
            }
        });
    }

    public void setIcon(Image icon) {
        if (this.icon != null) removeChild(this.icon);
        this.icon = icon;
        addChild(icon);
    }

    public void setSkin(DisplayObject skin) {
        if (this.skin != null) removeChild(this.skin);
        this.skin = skin;
        addChildAt(skin, 0);
    }
}
