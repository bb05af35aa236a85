package android.support.v17.leanback.widget;

/**
 * Stand-in for leanback's Row: a row with its header.
 */
public class Row {
    private HeaderItem headerItem;

    public Row(HeaderItem headerItem) {
        this.headerItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }
}
