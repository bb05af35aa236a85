package yo.host.model.settings;

/**
 * The user's client choices: the copyright bar hidden, the Amelie clouds; and whether the user
 * has found the lower page of the main screen.
 */
public class ClientSettings {
    public static boolean isCopyrightHidden() {
        return ViewSettings.preferences().getBoolean("copyrightHidden", false);
    }

    public static boolean isAmelieEnabled() {
        return ViewSettings.preferences().getBoolean("amelie", true);
    }

    /** Whether the stage moves with the device's rotation. */
    public static boolean isParallaxEnabled() {
        return ViewSettings.preferences().getBoolean("parallax", true);
    }

    public static void onTopPageSelected() {
    }

    public static void onLowerPageSelected() {
        ViewSettings.preferences().edit().putBoolean("lowerPageFound", true).apply();
    }
}
