/*
 * Reports heap sizes in megabytes. Available memory is the maximum heap minus the memory in use.
 */
package rs.lib.util;

public class MemoryUtil {
    private static final double MB = 1024 * 1024;

    public static double getMaxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public static double getAvailableMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / MB;
    }
}
