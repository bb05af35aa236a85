package yo.lib.model.weather;

import rs.lib.locale.LocaleManager;

/**
 * The server's sky description in the current language.
 */
public class SkyDescriptionLocale {
    public static String get(String description) {
        return LocaleManager.translate(description);
    }
}
