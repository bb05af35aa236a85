/*
 * Skeleton JSON load task that carries a scale, defaulting to 1.
 */
package rs.lib.skeleton;

import rs.lib.json.JsonFileLoadTask;

public class SkeletonFile extends JsonFileLoadTask {
    public float scale = 1f;

    public SkeletonFile(String path) {
        super(path);
    }
}
