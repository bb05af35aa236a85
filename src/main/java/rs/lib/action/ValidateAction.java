package rs.lib.action;

import rs.lib.SystemContext;

/**
 * Runs its job once, later on the worker thread, however often it is invalidated before that.
 * apply() runs a pending job at once, cancel() drops it.
 */
public class ValidateAction {
    private Runnable job;
    private String name;
    private boolean pending;
    private Runnable deferred = new Runnable() {
        @Override
        public void run() {
            apply();
        }
    };

    public ValidateAction(Runnable job, String name) {
        this.job = job;
        this.name = name;
    }

    public void invalidate() {
        if (pending) {
            return;
        }
        pending = true;
        SystemContext.getInstance().worker.getHandler().post(deferred);
    }

    public void apply() {
        if (!pending) {
            return;
        }
        pending = false;
        SystemContext.getInstance().worker.getHandler().removeCallbacks(deferred);
        job.run();
    }

    public void cancel() {
        if (!pending) {
            return;
        }
        pending = false;
        SystemContext.getInstance().worker.getHandler().removeCallbacks(deferred);
    }

    public void dispose() {
        cancel();
        job = null;
    }

    @Override
    public String toString() {
        return name;
    }
}
