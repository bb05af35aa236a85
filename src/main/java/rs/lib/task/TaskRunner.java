/*
 * Runs work on one thread and exposes its Thread and Handler.
 */
package rs.lib.task;

import android.os.Handler;

public interface TaskRunner {
    void post(Runnable runnable);

    Thread getThread();

    Handler getHandler();
}
