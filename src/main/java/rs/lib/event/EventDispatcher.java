package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are called in the order they were added. A listener may add or remove listeners,
 * itself included, while it is being called.
 */
public class EventDispatcher {
    private CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public void add(EventListener listener) {
        addListener(listener);
    }

    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(EventListener listener) {
        removeListener(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(Event event) {
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
