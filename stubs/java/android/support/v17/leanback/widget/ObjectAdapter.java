package android.support.v17.leanback.widget;

import java.util.ArrayList;

/**
 * Stand-in for leanback's ObjectAdapter: items shown through one presenter; observers hear of
 * every change.
 */
public abstract class ObjectAdapter {
    public interface DataObserver {
        void onChanged();
    }

    private final Presenter presenter;
    private final ArrayList<DataObserver> observers = new ArrayList<DataObserver>();

    public ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    /**
     * The item is ignored: every item gets the constructor's presenter, where leanback asks its
     * PresenterSelector.
     */
    public final Presenter getPresenter(Object item) {
        return presenter;
    }

    public final void registerObserver(DataObserver observer) {
        observers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<DataObserver>(observers)) {
            observer.onChanged();
        }
    }
}
