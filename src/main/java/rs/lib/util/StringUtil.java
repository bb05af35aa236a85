/*
 * Null-aware string equality, delegating to ExceptionUtil.equal.
 */
package rs.lib.util;

public class StringUtil {
    public static boolean isEqual(String a, String b) {
        return ExceptionUtil.equal(a, b);
    }
}
