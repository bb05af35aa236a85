/*
 * An Event that carries byte counts and an error. UrlLoader fills loaded and total for progress
 * and completion, and for errors passes the exception with both counts at 0. total is -1 when the
 * length is unknown.
 */
package rs.lib.loader;

import rs.lib.event.Event;

public class LoaderEvent extends Event {
    private long loaded;
    private long total;
    private Exception error;

    public LoaderEvent(String type, long loaded, long total, Exception error) {
        super(type);
        this.loaded = loaded;
        this.total = total;
        this.error = error;
    }

    public long getLoaded() {
        return loaded;
    }

    public long getTotal() {
        return total;
    }

    public Exception getError() {
        return error;
    }
}
