/*
 * Downloads a URL into memory on a new thread and reports back through one EventDispatcher per
 * event type. load captures the caller's thread controller, read performs the request, and notify
 * posts each LoaderEvent through that controller. The posted runnable checks cancelled again
 * before dispatching. The body is kept in data, which getData returns once the complete event has
 * been dispatched.
 */
package rs.lib.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;
import rs.lib.util.StreamUtil;

/**
 * HTTP GET on its own thread. Its events, "onLoaderProgress", "onLoaderIOError" and
 * "onLoaderComplete", arrive on the thread that called load(); none after cancel().
 */
public class UrlLoader {
    /**
     * Created lazily per type; notify's posted runnable reads it on the controller's thread.
     */
    private HashMap<String, EventDispatcher> dispatchers = new HashMap<String, EventDispatcher>();
    private ThreadController threadController;
    /**
     * volatile because cancel is called on another thread while read loops on the download thread
     * and notify's runnables check the flag.
     */
    private volatile boolean cancelled;
    private byte[] data;

    public void addEventListener(String type, EventListener listener) {
        EventDispatcher dispatcher = dispatchers.get(type);
        if (dispatcher == null) {
            dispatcher = new EventDispatcher();
            dispatchers.put(type, dispatcher);
        }
        dispatcher.add(listener);
    }

    public void removeEventListener(String type, EventListener listener) {
        EventDispatcher dispatcher = dispatchers.get(type);
        if (dispatcher != null) {
            dispatcher.remove(listener);
        }
    }

    public byte[] getData() {
        return data;
    }

    public void cancel() {
        cancelled = true;
    }

    public void load(final String url) {
        // Captured before the thread starts, so notify posts back to the thread that called load.
        threadController = ThreadManager.getInstance().getThreadController();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(url);
            }
        }, "UrlLoader").start();
    }

    private void read(String url) {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout surfaces as an IOException and so
            // as onLoaderIOError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException so it takes the same error path.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ", url=" + url);
            }
            // getContentLength returns -1 when the server sends no length, so progress and
            // complete totals can be -1.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Cancel stops the loop after the current chunk. The partial bytes still become data
            // and a complete event is posted, but notify's runnable drops it.
            while ((n = in.read(buffer)) != -1 && !cancelled) {
                out.write(buffer, 0, n);
                // One progress event per chunk of at most 8192 bytes, carrying the running byte
                // count.
                notify(new LoaderEvent("onLoaderProgress", out.size(), total, null));
            }
            data = out.toByteArray();
            notify(new LoaderEvent("onLoaderComplete", data.length, total, null));
        } catch (IOException e) {
            notify(new LoaderEvent("onLoaderIOError", 0, 0, e));
        } finally {
            // Runs on both paths; in is still null if the failure came before getInputStream.
            StreamUtil.close(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notify(final LoaderEvent event) {
        threadController.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the event is delivered, so an event queued before cancel is dropped
                // too.
                if (cancelled) {
                    return;
                }
                EventDispatcher dispatcher = dispatchers.get(event.getType());
                if (dispatcher != null) {
                    dispatcher.dispatch(event);
                }
            }
        });
    }
}
