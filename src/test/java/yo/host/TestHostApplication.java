package yo.host;

import java.lang.reflect.Field;

import rs.lib.SystemContext;
import rs.lib.unit.UnitsManager;
import rs.lib.event.EventDispatcher;
import yo.host.model.settings.DeviceSettings;
import yo.host.model.settings.LandscapeSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.tasks.TaskTracker;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Robolectric creates this in place of HostApplication (the "Test" prefix rule) and keeps one
 * class loader for many tests: the process-wide singletons of the previous test are cleared
 * first, so each test starts the app as a fresh process would.
 */
public class TestHostApplication extends HostApplication {
    @Override
    public void onCreate() {
        clear(SystemContext.class, "instance");
        clear(Host.class, "instance");
        clear(LocationInfoCollection.class, "instance");
        clear(UnitsManager.class, "instance");
        clear(LandscapeSettings.class, "instance");
        clear(TaskTracker.class, "instance");
        clear(LandscapeInfoCollection.class, "instance");
        DeviceSettings.onChange = new EventDispatcher();
        super.onCreate();
    }

    static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
