package rs.lib.task;

import rs.lib.event.Event;

/**
 * The event a task dispatches when it finishes. After an error, a listener that handles it calls
 * consume(); errorCallback.onError(error, true) runs the task again.
 */
public class TaskResult extends Event {
    public interface ErrorCallback {
        void onError(Exception error, boolean retry);
    }

    private Task task;
    private boolean consumed;
    public ErrorCallback errorCallback;

    public TaskResult(Task task) {
        super("finish");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
