/*
 * Loads a JSONObject on a new background thread, either from an app asset path through the
 * SystemContext asset manager or from a File through JsonUtil. The reader thread parses, logs the
 * time taken, and posts the result through myThreadController so that onLoaded finishes the task
 * with done() or errorFinish() on the controller's thread. DebugLog counters record started and
 * running file threads around each load.
 */
package rs.lib.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.task.Task;
import rs.lib.util.ExceptionUtil;

public class JsonFileLoadTask extends Task {
    private String path;
    private File file;
    /**
     * Runnable for the current load; it is created in doStart and cleared in onLoaded.
     */
    private Reader reader;
    protected JSONObject json;

    public JsonFileLoadTask(String path) {
        super();
        this.path = path;
    }

    @Override
    protected void doStart() {
        // The File reader is chosen only when a file has been set; otherwise the asset path is
        // used.
        if (file != null) {
            reader = new Reader(file);
        } else {
            reader = new Reader(path);
        }

        // These counters are the started and still-running reader threads reported in the error
        // below. onLoaded decrements fileThreadsRunning.
        DebugLog.fileThreadsStarted++;
        DebugLog.fileThreadsRunning++;

        try {
            Thread thread = new Thread(reader);
            thread.start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.fileThreadsRunning + ", total=" + DebugLog.fileThreadsStarted +
                    "\ncaused by " + ExceptionUtil.describe(e));
        }
    }

    /**
     * Runs on the controller thread. The counter is decremented before the cancel check so that
     * cancelled loads still balance it. If neither path nor file was set, json stays null and
     * error is null, so errorFinish receives null.
     */
    private void onLoaded (final JSONObject json, final Exception error) {
        log("onLoadFinish: %s", path);
        DebugLog.fileThreadsRunning--;
        if(myIsCancelled) return;

        this.json = json;
        reader = null;

        if (json == null) {
            errorFinish(error);
        } else {
            done();
        }
    }

    private void log (String text, Object...values) {
        // The prefix uses Task's toString, not the override below, so the log lines show the base
        // task description.
        DebugLog.logDebug(super.toString() + "::" + String.format(text, values));
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "JsonDiskLoad, path=" + path;
    }

    private class Reader implements Runnable {

        /**
         * Both constructors write into the outer task's fields rather than keeping their own
         * copies, so run() reads the path or file from the task.
         */
        public Reader(String path) {
            JsonFileLoadTask.this.path = path;
        }

        public Reader(File file) {
            JsonFileLoadTask.this.file = file;
        }

        @Override
        public void run() {
            Exception error = null;
            log("run: %s", path);
            // json is cleared first, so a failed parse leaves null and onLoaded takes the error
            // branch.
            json = null;

            try {
                long ms = System.currentTimeMillis();
                if (JsonFileLoadTask.this.path != null) {
                    InputStream in = SystemContext.getInstance().getAssets().open(JsonFileLoadTask.this.path);
                    try {
                        // The buffer is sized by available() and filled by a single read, then
                        // decoded as UTF-8 before parsing.
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        in.read(buffer);

                        String text = new String(buffer, "UTF-8");

                        JsonFileLoadTask.this.json = new JSONObject(text);
                    } finally {
                        if(in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else if (JsonFileLoadTask.this.file != null) {
                    JsonFileLoadTask.this.json = JsonUtil.fromFile(JsonFileLoadTask.this.file);
                }

                ms = System.currentTimeMillis() - ms;
                if (DebugLog.verbose) DebugLog.logDebug("json parsed, ms=" + ms + ", path: " + JsonFileLoadTask.this.path);
            } catch (IOException e) {
                error = e;
                DebugLog.logSevere("Failed loading dom, path: " + JsonFileLoadTask.this.path + ", e...\n" + error);
            } catch (JSONException e) {
                error = e;
                DebugLog.logSevere("Json paring error, path: " + JsonFileLoadTask.this.path + ", e...\n" + error);
            }

            // The result is handed back through the controller so that task completion never runs
            // on the reader thread.
            final Exception finalError = error;
            JsonFileLoadTask.this.myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    JsonFileLoadTask.this.onLoaded(JsonFileLoadTask.this.json, finalError);
                }
            });
        }
    }
}
