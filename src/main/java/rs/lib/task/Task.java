/*
 * Tracks a task's life cycle in running, finished and cancelled flags plus an error. start resets
 * the state and calls the doInit hook on first use, then doStart. done, errorFinish and cancel all
 * end in finish, which fires at most once per run. An error result carries a callback whose retry
 * flag restarts the task through retry and doRetry. Subclasses override the do* hooks, while the
 * public methods keep the state.
 */
package rs.lib.task;

import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled. Each
 * finish runs doFinish, then onFinishCallback, then dispatches the TaskResult to onFinishSignal.
 */
public class Task {
    public interface OnFinishCallback {
        void onFinish(TaskResult result);
    }

    public EventDispatcher onFinishSignal = new EventDispatcher();
    public OnFinishCallback onFinishCallback;

    protected Exception myError;
    protected boolean myIsCancelled;
    protected ThreadController myThreadController;

    private boolean myIsRunning;
    private boolean myIsFinished;
    private boolean myIsInitialized;
    private String myName;

    public void start() {
        // Starting twice without a finish in between throws; once finished, start may be called
        // again and resets the state.
        if (myIsRunning) {
            throw new RuntimeException("Task is already running, " + this);
        }
        // Taken anew on every start from the starting thread and kept for subclasses in
        // myThreadController.
        myThreadController = ThreadManager.getInstance().getThreadController();
        myIsRunning = true;
        myIsFinished = false;
        myIsCancelled = false;
        myError = null;
        // doInit runs only on the first start, never on restarts or retry.
        if (!myIsInitialized) {
            myIsInitialized = true;
            doInit();
        }
        doStart();
    }

    public void done() {
        finish();
    }

    public void errorFinish(Exception error) {
        // The error is set before finish so the result gets an error callback. On a finished task
        // the error is still overwritten, but no event fires.
        myError = error;
        finish();
    }

    public void cancel() {
        // Cancelling a task that was never started still marks it cancelled and finishes it,
        // skipping doCancel.
        if (myIsFinished) {
            return;
        }
        myIsCancelled = true;
        if (myIsRunning) {
            doCancel();
        }
        finish();
    }

    public void finish() {
        // This guard makes finish single-shot: a second done, errorFinish or cancel dispatches
        // nothing.
        if (myIsFinished) {
            return;
        }
        // The flags change before any hook or listener runs, so all of them see the task as
        // finished and may call start again.
        myIsRunning = false;
        myIsFinished = true;
        TaskResult result = new TaskResult(this);
        if (myError != null) {
            // Only error results get a callback; calling it with retry true restarts this task,
            // and with false it does nothing.
            result.errorCallback = new TaskResult.ErrorCallback() {
                @Override
                public void onError(Exception error, boolean retry) {
                    if (retry) {
                        retry();
                    }
                }
            };
        }
        // The order is: the subclass hook, then the single callback, then every signal listener.
        doFinish(result);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(result);
        }
        onFinishSignal.dispatch(result);
    }

    /**
     * Unlike start, retry does not check the running flag, does not recapture the thread
     * controller and does not run doInit.
     */
    public void retry() {
        myIsRunning = true;
        myIsFinished = false;
        myIsCancelled = false;
        doRetry();
    }

    public void progress(long loaded, long total) {
        doProgress(loaded, total);
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public boolean isSuccess() {
        // Cancelled or failed runs are finished but not successful, and an unfinished task is
        // never successful.
        return myIsFinished && myError == null && !myIsCancelled;
    }

    public Exception getError() {
        return myError;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskResult result) {
    }

    protected void doCancel() {
    }

    protected void doRetry() {
        // Cleared before doStart so the previous run's error can't be reported again.
        myError = null;
        doStart();
    }

    protected void doProgress(long loaded, long total) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (myName != null ? ", name=" + myName : "");
    }
}
