package rs.lib.task;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its children and finishes when all of them have finished: with the first child error, if
 * any. Children added while it runs are started and waited for too. A watcher does not start its
 * children: it drops each one as it finishes and dispatches its finish when none is left.
 */
public class CompositeTask extends Task {
    private ArrayList<Task> children = new ArrayList<Task>();
    private ArrayList<Task> removeOnFinish = new ArrayList<Task>();
    private boolean watcher;

    private EventListener childFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Task child = ((TaskResult) event).getTask();
            onChildFinish(child);
        }
    };

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    public ArrayList<Task> getChildren() {
        return children;
    }

    public void add(Task task) {
        add(task, false);
    }

    /**
     * With removeOnFinish the child leaves the list as soon as it finishes.
     */
    public void add(Task task, boolean removeOnFinish) {
        if (children.contains(task)) {
            return;
        }
        children.add(task);
        if (removeOnFinish) {
            this.removeOnFinish.add(task);
        }
        task.onFinishSignal.add(childFinishListener);
        if (isRunning() && !watcher && !task.isRunning() && !task.isFinished()) {
            task.start();
        }
    }

    public void remove(Task task) {
        task.onFinishSignal.remove(childFinishListener);
        children.remove(task);
        removeOnFinish.remove(task);
    }

    @Override
    protected void doStart() {
        if (watcher) {
            return;
        }
        ArrayList<Task> list = new ArrayList<Task>(children);
        for (Task task : list) {
            if (!task.isRunning() && !task.isFinished()) {
                task.start();
            }
        }
        checkComplete();
    }

    @Override
    protected void doCancel() {
        ArrayList<Task> list = new ArrayList<Task>(children);
        for (Task task : list) {
            if (task.isRunning()) {
                task.cancel();
            }
        }
    }

    private void onChildFinish(Task child) {
        if (watcher || removeOnFinish.contains(child)) {
            remove(child);
        }
        if (child.getError() != null && myError == null) {
            myError = child.getError();
        }
        if (watcher) {
            if (children.isEmpty()) {
                onFinishSignal.dispatch(new TaskResult(this));
            }
            return;
        }
        checkComplete();
    }

    private void checkComplete() {
        if (!isRunning()) {
            return;
        }
        for (Task task : children) {
            if (!task.isFinished()) {
                return;
            }
        }
        if (myError != null) {
            errorFinish(myError);
        } else {
            done();
        }
    }
}
