/*
 * Takes one named boolean parameter at a time from its caller.
 */
package yo.lib.skyeraser.ui.fragment;

public interface ParamListener {
    void setParam(String name, boolean value);
}
