package yo.host.model.settings;

/**
 * The copyright bar switched off for this install.
 */
public class CopyrightSettings {
    public static boolean isDisabled() {
        return ViewSettings.preferences().getBoolean("copyrightDisabled", false);
    }
}
