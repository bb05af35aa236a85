/*
 * Hands each caller the ThreadController of its current thread. It looks the controller up in
 * ThreadRegistry and creates one for a looper thread that has none, or only a disposed one.
 */
package rs.lib.thread;

import android.os.Looper;

public class ThreadManager {
    private static ThreadManager instance;

    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * The controller registered for the current thread; a looper thread gets one on first use.
     */
    public synchronized ThreadController getThreadController() {
        Thread thread = Thread.currentThread();
        ThreadController controller = ThreadRegistry.get(thread);
        if (controller == null || controller.isDisposed()) {
            Looper looper = Looper.myLooper();
            // A thread without a looper can only use a controller that was registered beforehand.
            if (looper == null) {
                throw new RuntimeException("No looper and no ThreadController for thread " + thread.getName());
            }
            controller = new ThreadController(looper);
            ThreadRegistry.register(controller);
        }
        return controller;
    }
}
