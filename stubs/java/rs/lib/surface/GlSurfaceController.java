package rs.lib.surface;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import rs.lib.display.Container;

/**
 * Stand-in for the renderer/stage engine: the controller of a GL view's surface; keeps the view.
 * There is no GL surface here: the view's layout stands for it (created on the first layout, with
 * the display's density as the stage's scale; changed on each new size), reported on the view's
 * GL thread when the view has one (GLSurfaceView's thread runs queued events without a surface),
 * else on the view's thread. The view's touches go to the renderer's stage, which takes a gesture
 * when its down lands on an interactive object.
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
            final boolean create = !created;
            created = true;
            if (create && renderer instanceof Container) {
                ((Container) renderer).root.getDisplayInfo().dpiScale = v.getResources().getDisplayMetrics().density;
            }
            final GLSurfaceView.Renderer target = renderer;
            final int width = r - l;
            final int height = b - t;
            Runnable surface = new Runnable() {
                @Override
                public void run() {
                    if (create) {
                        target.onSurfaceCreated(null, null);
                    }
                    target.onSurfaceChanged(null, width, height);
                }
            };
            if (hasGlThread()) {
                view.queueEvent(surface);
            } else {
                surface.run();
            }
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
                return ((Container) renderer).root.dispatchMotion(e);
            }
        });
    }

    /** Whether a renderer was set on the view itself, which starts its GL thread. */
    private boolean hasGlThread() {
        try {
            Field thread = GLSurfaceView.class.getDeclaredField("mGLThread");
            thread.setAccessible(true);
            return thread.get(view) != null;
        } catch (Exception e) {
            return false;
        }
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
