package yo.lib.skyeraser.ui.fragment;

/**
 * The erase-sky screen; its content comes with the erase screen's own issue.
 */
public class ResizeFragment extends BaseEraserFragment {
}
