package android.support.v17.leanback.widget;

/**
 * Stand-in for leanback's RowPresenter; only its ViewHolder type is used.
 */
public abstract class RowPresenter extends Presenter {
    public static class ViewHolder extends Presenter.ViewHolder {
        public ViewHolder(android.view.View view) {
            super(view);
        }
    }
}
