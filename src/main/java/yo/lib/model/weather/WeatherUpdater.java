package yo.lib.model.weather;

import android.os.Handler;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.json.JsonUrlLoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;

/**
 * Keeps one kind of weather loaded while enabled: loads from the client's URL on the main
 * thread, again after the refresh interval; a failed load is tried again after the next retry
 * interval (the last one repeats).
 */
public class WeatherUpdater {
    public static final long[] LONG_CURRENT_RETRY_INTERVALS = {60000, 5 * 60000, 15 * 60000, 30 * 60000};
    public static final long[] LONG_FORECAST_RETRY_INTERVALS = {5 * 60000, 15 * 60000, 60 * 60000};

    public interface Client {
        /** Null while there is no location to load for. */
        String getUrl();

        void onLoad(JSONObject json) throws Exception;
    }

    private final Client client;
    private final long refreshInterval;
    private long[] retryIntervals = {15000, 60000, 5 * 60000};
    private boolean enabled;
    private int failures;
    private JsonUrlLoadTask task;
    private final Handler handler = SystemContext.getInstance().getHandler();
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public WeatherUpdater(Client client, long refreshInterval) {
        this.client = client;
        this.refreshInterval = refreshInterval;
    }

    public void setServerRetryIntervals(long[] intervals) {
        retryIntervals = intervals;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        restart();
    }

    /**
     * Drops the load in progress and, when enabled, loads at once (e.g. for a new location).
     */
    public void restart() {
        handler.removeCallbacks(loadRunnable);
        JsonUrlLoadTask old = task;
        task = null;
        if (old != null) old.cancel();
        failures = 0;
        if (enabled) load();
    }

    private void load() {
        String url = client.getUrl();
        if (!enabled || url == null) return;
        final JsonUrlLoadTask t = new JsonUrlLoadTask(url);
        task = t;
        t.onFinishCallback = new Task.OnFinishCallback() {
            @Override
            public void onFinish(TaskResult result) {
                if (task != t) return;
                task = null;
                Exception error = t.getError();
                if (error == null) {
                    try {
                        client.onLoad(t.getJsonObject());
                    } catch (Exception e) {
                        error = e;
                    }
                }
                long delay = refreshInterval;
                if (error != null) {
                    DebugLog.logDebug("WeatherUpdater: " + t.getUrl() + ", " + error);
                    delay = retryIntervals[Math.min(failures++, retryIntervals.length - 1)];
                } else {
                    failures = 0;
                }
                handler.postDelayed(loadRunnable, delay);
            }
        };
        t.start();
    }
}
