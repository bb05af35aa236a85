/*
 * Sends posted runnables to one thread and checks that callers are on it. ThreadRegistry maps each
 * thread to its controller, and dispose() removes this controller from that map.
 */
package rs.lib.thread;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the thread it owns: a looper thread through its Handler, or a GL thread through
 * GLSurfaceView.queueEvent. Nothing is run once it is disposing or disposed.
 */
public class ThreadController {
    private GLSurfaceView view;
    private Handler handler;
    private Thread thread;
    private boolean disposing;
    private boolean disposed;

    public ThreadController(GLSurfaceView view) {
        this.view = view;
    }

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
        thread = looper.getThread();
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }

    public void setDisposing(boolean disposing) {
        this.disposing = disposing;
    }

    /**
     * Marks the controller disposed before unregistering it, so post() drops work at once and
     * ThreadManager builds a fresh controller for that looper thread.
     */
    public void dispose() {
        disposed = true;
        ThreadRegistry.unregister(this);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void post(Runnable runnable) {
        if (disposing || disposed) {
            return;
        }
        // A controller built from a GLSurfaceView has no Handler, so it uses the view's event
        // queue.
        if (view != null) {
            view.queueEvent(runnable);
        } else {
            handler.post(runnable);
        }
    }

    public void queueEvent(Runnable runnable) {
        post(runnable);
    }

    public void checkThread() {
        // With no thread set there is nothing to compare against, so the check passes.
        if (thread != null && Thread.currentThread() != thread) {
            throw new RuntimeException("Wrong thread, expected " + thread.getName() + ", current " + Thread.currentThread().getName());
        }
    }
}
