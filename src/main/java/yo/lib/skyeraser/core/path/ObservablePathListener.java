package yo.lib.skyeraser.core.path;

/**
 * A PathListener that also hears of each stamp added to the current path, right after it is added.
 */
public interface ObservablePathListener extends PathListener {
    void notifyChanged();
}
