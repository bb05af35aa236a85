package yo.lib.skyeraser.ui.fragment;

/**
 * The editor's host: a screen finished with its step code, so the next screen is opened.
 */
public interface AcceptListener {
    void onAccept(int source);
}
