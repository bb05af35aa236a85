/*
 * Keeps a static map keyed by each controller's thread, guarded by the class lock. Registering
 * replaces any earlier controller for that thread.
 */
package rs.lib.thread;

import java.util.HashMap;

/**
 * One ThreadController per thread.
 */
public class ThreadRegistry {
    private static final HashMap<Thread, ThreadController> controllers = new HashMap<Thread, ThreadController>();

    public static synchronized void register(ThreadController controller) {
        controllers.put(controller.getThread(), controller);
    }

    public static synchronized void unregister(ThreadController controller) {
        // Only removes the entry if it is still this controller, so disposing a replaced
        // controller leaves its successor registered.
        if (controllers.get(controller.getThread()) == controller) {
            controllers.remove(controller.getThread());
        }
    }

    public static synchronized ThreadController get(Thread thread) {
        return controllers.get(thread);
    }
}
