package rs.lib.locale;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Text for a key in the current language. The key is the English text; no translation exists
 * yet, so it is the text.
 */
public class LocaleManager {
    public static boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    public static String translate(String key) {
        return key;
    }

    public static String get(String key) {
        return translate(key);
    }

    /**
     * The translated text with "{0}", "{1}" ... replaced by the values.
     */
    public static String format(String key, String[] values) {
        String text = translate(key);
        for (int i = 0; i < values.length; i++) {
            text = text.replace("{" + i + "}", values[i]);
        }
        return text;
    }

    /**
     * The device language, e.g. "en".
     */
    public static String getLang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The date pattern of a short weekday name ("Mon") in the language.
     */
    public static String getWeekdayFormat(String lang) {
        return "EEE";
    }
}
