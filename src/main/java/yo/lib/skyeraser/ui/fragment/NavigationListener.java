/*
 * The editor's host, told by a step code to go back or close.
 */
package yo.lib.skyeraser.ui.fragment;

public interface NavigationListener {
    void onBack(int source);

    void onClose(int source);
}
