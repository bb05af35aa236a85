/*
 * Downloads a URL with UrlLoader, appending fixed query parameters that request JSON output. The
 * loader's progress, IO error and complete events are routed to listeners that forward progress,
 * call errorFinish, or parse the body. The body is parsed into either a JSONObject or a JSONArray
 * held in data. On success it passes to onData, whose default finishes the task. doFinish detaches
 * the listeners and drops the loader.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.loader.LoaderEvent;
import rs.lib.loader.UrlLoader;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;

public class JsonUrlLoadTask extends Task {
    protected String url;

    protected UrlLoader urlLoader;

    /**
     * Holds either a JSONObject or a JSONArray. The two getters cast blindly, so the caller must
     * ask for the matching type.
     */
    protected Object data;

    private EventListener progressListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LoaderEvent e = (LoaderEvent) event;
            progress(e.getLoaded(), e.getTotal());
        }
    };

    private EventListener errorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LoaderEvent e = (LoaderEvent) event;
            errorFinish(e.getError());
        }
    };

    /**
     * Decodes the body as UTF-8 and picks the parser by which bracket comes first. For example,
     * "[{...}]" has '[' at 0 and '{' at 1, so it parses as an array; "{\"a\":[1]}" has '{' at 0,
     * so it parses as an object. A body with neither bracket goes to JSONArray, throws, and ends
     * in errorFinish.
     */
    private EventListener completeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            long ms = System.currentTimeMillis();
            byte[] bytes = urlLoader.getData();
            Exception error = null;
            try {
                String str = new String(bytes, "UTF-8");
                int aInd = str.indexOf("[");
                int oInd = str.indexOf("{");
                if (oInd != -1 && (aInd == -1 || aInd >= oInd)) {
                    data = new JSONObject(str);
                } else {
                    data = new JSONArray(str);
                }
            } catch (Exception e) {
                error = e;
            }

            ms = System.currentTimeMillis() - ms;
            if (DebugLog.verbose) DebugLog.logDebug("json parsed, ms=" + ms + ", path: " + url);

            if (error != null) {
                errorFinish(error);
            } else {
                // onData is protected so subclasses can consume data; the default just calls
                // done().
                onData(data);
            }
        }
    };

    public JsonUrlLoadTask(String url) {
        this.url = url;
    }

    @Override
    protected void doStart() {
        load();
    }

    @Override
    protected void doFinish(TaskResult r) {
        removeListeners();
        urlLoader = null;
    }

    /**
     * Assumes the loader still exists, which holds only before doFinish has nulled it.
     */
    @Override
    protected void doCancel() {
        urlLoader.cancel();
    }

    /**
     * With an existing loader, load only re-attaches the listeners and does not issue a new
     * request.
     */
    private void load() {
        boolean continued = urlLoader != null;

        if (!continued) {
            if (url == null) DebugLog.logSevere("XmlLoadTask.doStart(), myUrlRequest missing");
            urlLoader = new UrlLoader();
        }

        addListeners();

        if (!continued) {
            // The suffix is joined with '&', so url is expected to already contain a query string.
            String url = this.url + "&output=json&format=2";
            urlLoader.load(url);
        }
    }

    private void addListeners() {
        urlLoader.addEventListener("onLoaderProgress", progressListener);
        urlLoader.addEventListener("onLoaderIOError", errorListener);
        urlLoader.addEventListener("onLoaderComplete", completeListener);
    }

    private void removeListeners() {
        urlLoader.removeEventListener("onLoaderProgress", progressListener);
        urlLoader.removeEventListener("onLoaderIOError", errorListener);
        urlLoader.removeEventListener("onLoaderComplete", completeListener);
    }

    protected void onData(Object data) {
        done();
    }

    /**
     * When url is set, clears the previous error and runs load again; when it is missing, the task
     * is cancelled instead.
     */
    @Override
    protected void doRetry() {
        if (url == null) {
            DebugLog.logSevere("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
            cancel();
        }
        else {
            myError = null;
            load();
        }
    }

    public JSONObject getJsonObject() {
        return (JSONObject) data;
    }

    public JSONArray getJsonArray() {
        return (JSONArray) data;
    }

    public String getUrl() {
        return url;
    }
}
