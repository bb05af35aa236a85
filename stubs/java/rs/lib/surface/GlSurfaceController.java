package rs.lib.surface;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.display.Container;

/**
 * Stand-in for the renderer/stage engine: the controller of a GL view's surface; keeps the view.
 * There is no GL surface here: the view's layout stands for it, on the view's thread (created
 * on the first layout, with the display's density as the stage's scale; changed on each new
 * size), and the view's touches go to the renderer's stage.
 */
public class GlSurfaceController implements SurfaceController {
    public GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean created;

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            if (renderer == null || (created && r - l == or - ol && b - t == ob - ot)) {
                return;
            }
            if (!created) {
                created = true;
                if (renderer instanceof Container) {
                    ((Container) renderer).root.getDisplayInfo().dpiScale = v.getResources().getDisplayMetrics().density;
                }
                renderer.onSurfaceCreated(null, null);
            }
            renderer.onSurfaceChanged(null, r - l, b - t);
        }
    };

    public GlSurfaceController(GLSurfaceView view) {
        this.view = view;
        view.addOnLayoutChangeListener(layoutListener);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (!(renderer instanceof Container)) {
                    return false;
                }
                ((Container) renderer).root.dispatchMotion(e);
                return true;
            }
        });
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void dispose() {
        view.removeOnLayoutChangeListener(layoutListener);
        view.setOnTouchListener(null);
        view = null;
        renderer = null;
    }
}
