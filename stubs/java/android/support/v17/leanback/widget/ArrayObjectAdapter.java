package android.support.v17.leanback.widget;

import java.util.ArrayList;

/**
 * Stand-in for leanback's ArrayObjectAdapter: a list of items.
 */
public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<Object>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    /**
     * Each change here reports a full onChanged; leanback reports item ranges.
     */
    public void add(Object item) {
        items.add(item);
        notifyChanged();
    }

    public void clear() {
        items.clear();
        notifyChanged();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }
}
