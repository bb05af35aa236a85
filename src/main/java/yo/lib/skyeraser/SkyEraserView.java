/*
 * Hosts an OpenGL ES 2 Container scene that renders continuously, and re-announces the container's
 * creation through its own eventDispatcher as a "created" event. The GlSurfaceController made here
 * is given to the Container, and release disposes both, controller first.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.display.Container;
import rs.lib.surface.GlSurfaceController;
import rs.lib.surface.SurfaceController;

public class SkyEraserView extends GLSurfaceView {

	/**
	 * Sets created before dispatching, so a listener that reads created while handling the event
	 * already sees true.
	 */
	private EventListener createdListener = new EventListener() {
		public void onEvent(Event event) {
            created = true;
            eventDispatcher.dispatch(new Event("created"));
		}
	};
    private boolean paused = false;
    public EventDispatcher eventDispatcher = new EventDispatcher();
    public boolean created = false;
    private SurfaceController controller;

    public SkyEraserView(Context context, TextView debugInfo) {
		super(context);
        controller = new GlSurfaceController(this);

        // GLSurfaceView needs the client version before setRenderer; calling it after the renderer
        // is set throws.
        setEGLContextClientVersion(2);

		renderer = new Container(controller, "skyeraser");
        renderer.onCreated.add(createdListener);

		setRenderer(renderer);

		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
    
    @Override
    public void onPause() {
    	paused = true;
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	if (paused) {
    		paused = false;
    	}
    	super.onResume();
    }
    
    public Container renderer;
    
    public void release() {
        controller.dispose();
    	renderer.dispose();
    }

}
