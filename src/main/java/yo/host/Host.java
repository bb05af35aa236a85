/*
 * Builds the single process-wide model: initialize creates the instance that getInstance returns,
 * which is null until then, and replaces it on any later call. The constructor applies the stored
 * unit system, builds the model, then the selection over the model's location manager, selects the
 * current location live, and builds the widget module last.
 */
package yo.host;

import android.content.Context;

import rs.lib.time.Moment;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.UnitsManager;
import yo.host.model.AppState;
import yo.host.model.HostModel;
import yo.host.model.settings.UnitSettings;
import yo.widget.WidgetContainer;
import yo.widget.WidgetModule;

/**
 * The app's model, made by the Application: locations, what the user has selected, settings.
 */
public class Host {
    private static Host instance;
    private final HostModel model;
    private final AppState appState;
    private final WidgetModule widgetModule;

    public static void initialize(Context context) {
        instance = new Host(context);
    }

    public static Host getInstance() {
        return instance;
    }

    private Host(Context context) {
        UnitsManager.getInstance().setUnitSystem(UnitSystem.get(UnitSettings.getUnitSystem()));
        model = new HostModel(context);
        appState = new AppState(model.getLocationManager());
        // No listener can be attached yet, since the instance is still unassigned. The call mainly
        // starts loading the home info when a home id is set and its info is unknown.
        appState.selectLocation(appState.getLocationId(), new Moment());
        widgetModule = new WidgetModule(context);
    }

    public HostModel getModel() {
        return model;
    }

    public AppState getAppState() {
        return appState;
    }

    public WidgetModule getWidgetModule() {
        return widgetModule;
    }

    public WidgetContainer getWidgetContainer() {
        return widgetModule.getWidgetContainer();
    }
}
