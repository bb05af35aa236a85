/*
 * Checks a string's characters: whether they are all digits, or whether any letter is outside the
 * Latin script.
 */
package rs.lib.util;

public class TextUtil {
    public static boolean isNumeric(String s) {
        // Null and empty strings are not numeric. Character.isDigit also accepts non-ASCII digits.
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every letter is a Latin one.
     */
    public static boolean isLatin(String s) {
        // An empty string, or one with no letters, counts as Latin.
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.LATIN) {
                return false;
            }
        }
        return true;
    }
}
