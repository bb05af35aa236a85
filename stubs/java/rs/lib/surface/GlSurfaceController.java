package rs.lib.surface;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for the renderer/stage engine: the controller of a GL view's surface; keeps the view.
 */
public class GlSurfaceController implements SurfaceController {
    public GLSurfaceView view;

    public GlSurfaceController(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public void dispose() {
        view = null;
    }
}
