package android.support.v17.leanback.widget;

/**
 * Stand-in for leanback's HeaderItem (leanback-v17 is not served): a row's name.
 */
public class HeaderItem {
    private final String name;

    public HeaderItem(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
