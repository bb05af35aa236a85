package rs.lib.surface;

import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Stand-in for the renderer/stage engine: the controller of a GL view's surface; keeps the view.
 * No EGL surface is made here, so for the renderer it drives (setRenderer) it plays the surface:
 * when the view is attached to a window, onSurfaceCreated runs on the view's GL thread (queued
 * through GLSurfaceView.queueEvent, which runs its events without a surface), and each layout of
 * the view passes its size to onSurfaceChanged there.
 */
public class GlSurfaceController implements SurfaceController {
    public GLSurfaceView view;

    public GlSurfaceController(GLSurfaceView view) {
        this.view = view;
    }

    public void setRenderer(final GLSurfaceView.Renderer renderer) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onSurfaceCreated(null, null);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, final int r, final int b, int ol, int ot, int or, int ob) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onSurfaceChanged(null, r - l, b - t);
                    }
                });
            }
        });
    }

    @Override
    public void dispose() {
        view = null;
    }
}
