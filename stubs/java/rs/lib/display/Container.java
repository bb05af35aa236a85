package rs.lib.display;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.font.FontManager;
import rs.lib.surface.SurfaceController;
import rs.lib.task.Task;

/**
 * Stand-in for the renderer: holds the display tree under root and makes textures; no GL call
 * is made and nothing is drawn. onCreated is dispatched when the surface is created (its
 * controller reports the surface).
 */
public class Container implements GLSurfaceView.Renderer {
    /** The renderer's running task shown to the user: addTask makes it current and tells onNewTask. */
    public static class TaskMonitor {
        public EventDispatcher onNewTask = new EventDispatcher();
        private Task task;

        public void addTask(Task task) {
            this.task = task;
            onNewTask.dispatch(new Event("newTask"));
        }

        public Task getTask() {
            return task;
        }
    }

    public static class FontContext {
        private final FontManager fontManager = new FontManager();

        public FontManager getFontManager() {
            return fontManager;
        }
    }

    public final FontContext fontContext = new FontContext();
    public EventDispatcher onCreated = new EventDispatcher();
    public Stage root = new Stage();
    public final String name;
    private SurfaceController controller;
    private final TaskMonitor taskMonitor = new TaskMonitor();

    public Container(SurfaceController controller, String name) {
        this.controller = controller;
        this.name = name;
        if (controller != null) {
            controller.setRenderer(this);
        }
    }

    public TaskMonitor getTaskMonitor() {
        return taskMonitor;
    }

    /** This renderer keeps no texture of its own: each getTexture() makes a new one. */
    public boolean hasTexture() {
        return false;
    }

    public Texture getTexture() {
        return new Texture();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        root.thread = Thread.currentThread();
        onCreated.dispatch(new Event("created"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        root.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public void dispose() {
        root.dispose();
    }
}
