package yo.host.model;

import java.util.HashSet;

/**
 * The landscapes the app knows: which of them are demos (shown, but not the user's own). Whoever
 * learns that a landscape is a demo marks it here.
 */
public class LandscapeManager {
    private final HashSet<String> demoIds = new HashSet<String>();

    public synchronized boolean isDemo(String id) {
        return demoIds.contains(id);
    }

    public synchronized void setDemo(String id, boolean demo) {
        if (demo) {
            demoIds.add(id);
        } else {
            demoIds.remove(id);
        }
    }
}
