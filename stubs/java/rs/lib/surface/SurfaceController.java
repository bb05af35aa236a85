package rs.lib.surface;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for the renderer/stage engine: what drives a renderer's surface.
 */
public interface SurfaceController {
    void setRenderer(GLSurfaceView.Renderer renderer);

    void dispose();
}
