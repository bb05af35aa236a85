package yo.lib.ui.screen.wait;

import rs.lib.gui.Control;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import yo.lib.model.location.LocationManager;

/**
 * Stand-in for the stage UI: the screen shown over the stage while tasks run. It keeps its task
 * and alpha; a fade takes one turn of its thread (not fadeIntervalSec) and ends visible at alpha
 * 1 or hidden at alpha 0. A fade cut short by dispose() reports false.
 */
public class WaitScreen extends Control {
    public interface FinishCallback {
        void onFinish(boolean isCompleted);
    }

    public float fadeIntervalSec = 1;
    private final ThreadController threadController = ThreadManager.getInstance().getThreadController();
    private LocationManager locationManager;
    private Task task;
    private float alpha = 1;

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public void instantFadeIn() {
        alpha = 1;
        setVisible(true);
    }

    public void fadeIn(FinishCallback callback) {
        fade(1, callback);
    }

    public void fadeOut(FinishCallback callback) {
        fade(0, callback);
    }

    private void fade(final float to, final FinishCallback callback) {
        setVisible(true);
        threadController.post(new Runnable() {
            @Override
            public void run() {
                if (myIsDisposed) {
                    callback.onFinish(false);
                    return;
                }
                alpha = to;
                setVisible(to != 0);
                callback.onFinish(true);
            }
        });
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public ThreadController getThreadController() {
        return threadController;
    }
}
