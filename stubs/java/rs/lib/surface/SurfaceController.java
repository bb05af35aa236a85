package rs.lib.surface;

/**
 * Stand-in for the renderer/stage engine: what drives a renderer's surface.
 */
public interface SurfaceController {
    void dispose();
}
