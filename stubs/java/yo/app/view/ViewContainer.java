package yo.app.view;

import yo.app.panel.ScreenController;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

/**
 * Stand-in for the stage UI: holds the inspector folder once the screen has made it.
 */
public class ViewContainer {
    private InspectorFolder folder;

    public ViewContainer(ScreenController owner) {
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    public InspectorFolder createFolder(ClassicInspector inspector, TemperatureIndicator indicator) {
        folder = new InspectorFolder(inspector, indicator);
        return folder;
    }

    public InspectorFolder getFolderView() {
        return folder;
    }

    public void dispose() {
        if (folder != null) folder.dispose();
    }
}
