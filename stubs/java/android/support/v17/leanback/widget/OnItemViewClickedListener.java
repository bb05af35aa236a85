package android.support.v17.leanback.widget;

/**
 * Stand-in for leanback's click listener.
 */
public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row);
}
