/*
 * Builds a padded TextView for each item and fills it from the Row's header name. An item that is
 * not a Row fails the cast in onBindViewHolder.
 */
package yo.tv;

import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a search result row as its header's text.
 */
public class ResultPresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setPadding(16, 12, 16, 12);
        // The view must be focusable so each result can take focus and be selected in the list.
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText(((Row) item).getHeaderItem().getName());
    }

    /**
     * Clearing the text lets a recycled holder start empty before it is bound again.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((TextView) viewHolder.view).setText(null);
    }
}
