/*
 * TaskRunner built on an Android Handler: each method passes straight through to the handler or
 * its looper, and getHandler exposes the handler itself.
 */
package rs.lib.task;

import android.os.Handler;

/**
 * Runs the posted work on the handler's looper thread.
 */
public class HandlerTaskRunner implements TaskRunner {
    private Handler handler;

    public HandlerTaskRunner(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void post(Runnable runnable) {
        // Handler.post returns false once the looper has quit; that result is not passed on.
        handler.post(runnable);
    }

    @Override
    public Thread getThread() {
        return handler.getLooper().getThread();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
