/*
 * Saves a JSONObject to a file path on a background thread. doStart serializes the JSON on the
 * calling thread and starts a Writer with the resulting text. The Writer writes the bytes and
 * posts the outcome through myThreadController to onSaved, which decrements the DebugLog running
 * counter and finishes with done() or errorFinish().
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.task.Task;
import rs.lib.util.ExceptionUtil;

public class JsonFileSaveTask extends Task {
    private Writer writer;
    private String path;
    protected JSONObject json;

    public JsonFileSaveTask(String path, JSONObject json) {
        super();
        this.path = path;
        this.json = json;
    }

    @Override
    protected void doStart() {

        // Serializing here means the writer thread only touches an immutable String. json must be
        // non-null.
        String text = json.toString();

        writer = new Writer(path, text);

        DebugLog.fileThreadsStarted++;
        DebugLog.fileThreadsRunning++;

        try {
            Thread thread = new Thread(writer);
            thread.start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.fileThreadsRunning + ", total=" + DebugLog.fileThreadsStarted +
                    "\ncaused by " + ExceptionUtil.describe(e));
        }

    }

    /**
     * Runs on the controller thread. Any IOException from opening or writing the file becomes the
     * task error.
     */
    private void onSaved (final Exception error) {
        DebugLog.fileThreadsRunning--;
        if (error != null) {
            errorFinish(error);
        } else {
            done();
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                ", path=" + path;
    }

    private class Writer implements Runnable {
        /**
         * These fields shadow the outer path and hold a private copy for the thread.
         */
        private String path;
        private String text;

        public Writer (String path, String text) {
            this.path = path;
            this.text = text;
        }

        @Override
        public void run() {
            File file = null;
            FileOutputStream out = null;
            IOException error = null;
            try {
                file = new File(path);
                // FileOutputStream creates the file or truncates an existing one before writing.
                out = new FileOutputStream(file);
                // getBytes() with no argument encodes using the platform default charset.
                out.write(text.getBytes());

            } catch (IOException e) {
                error = e;
                DebugLog.logSevere("Failed saving dom, path: " + path + ", e...\n" + e);
            } finally {
                // A failure to close is only printed and does not turn a successful write into an
                // error.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            final IOException finalError = error;
            JsonFileSaveTask.this.myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    onSaved(finalError);
                }
            });
        }
    }
}
