/*
 * Pairs orientation codes 1 with 2 and 3 with 4 as opposites, and returns 0 for any other code.
 * Direction is -1 for codes 1 and 3 and +1 for every other code, unknown codes included.
 */
package rs.lib;

public class OrientationUtil {
    public static int getOpposite (int orientation) {
        if (orientation == 1) {
            return 2;
        }
        if (orientation == 2) {
            return 1;
        }
        if (orientation == 3) {
            return 4;
        }
        if (orientation == 4) {
            return 3;
        }
        return 0;
    }

    public static int getDirection (int orientation) {

        if (orientation ==1 || orientation==3) {
            return -1;
        }
        return 1;
    }
}
