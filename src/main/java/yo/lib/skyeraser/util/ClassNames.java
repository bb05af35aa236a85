/*
 * Returns an object's simple class name, or null when the object is null.
 */
package yo.lib.skyeraser.util;

public final class ClassNames {

    public static String getSimpleClassName(Object obj) {
        return obj == null ? null : obj.getClass().getSimpleName();
    }
}
