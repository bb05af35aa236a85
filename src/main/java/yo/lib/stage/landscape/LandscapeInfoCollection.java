/*
 * Holds one process-wide map of landscape infos keyed by each info's id, created lazily on the
 * first geti() call; every read and write is synchronized on the instance.
 */
package yo.lib.stage.landscape;

import java.util.HashMap;

/**
 * The landscapes known to the process, by id.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection instance;
    private final HashMap<String, LandscapeInfo> infos = new HashMap<String, LandscapeInfo>();

    public static synchronized LandscapeInfoCollection geti() {
        if (instance == null) {
            instance = new LandscapeInfoCollection();
        }
        return instance;
    }

    public synchronized void put(LandscapeInfo info) {
        // A later info with an id already present replaces the earlier one.
        infos.put(info.getId(), info);
    }

    /**
     * Null for an unknown id.
     */
    public synchronized LandscapeInfo get(String id) {
        return infos.get(id);
    }
}
