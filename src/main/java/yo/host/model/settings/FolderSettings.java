package yo.host.model.settings;

/**
 * The inspector folder locked: it may not be expanded.
 */
public class FolderSettings {
    public static boolean isLocked() {
        return ViewSettings.preferences().getBoolean("folderLocked", false);
    }
}
