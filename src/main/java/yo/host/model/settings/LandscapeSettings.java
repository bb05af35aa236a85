/*
 * Keeps one lazily created LandscapeSettings; getInstance is synchronized, so threads racing on
 * the first call share one instance and its onChange dispatcher.
 */
package yo.host.model.settings;

import rs.lib.event.EventDispatcher;

/**
 * Landscape settings; onChange tells that they changed.
 */
public class LandscapeSettings {
    private static LandscapeSettings instance;
    public final EventDispatcher onChange = new EventDispatcher();

    public static synchronized LandscapeSettings getInstance() {
        if (instance == null) instance = new LandscapeSettings();
        return instance;
    }
}
