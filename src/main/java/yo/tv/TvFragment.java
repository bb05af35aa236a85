package yo.tv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;

import yo.app.App;
import yo.app.activity.MainActivity;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeGallery;

/**
 * The TV screen's fragment: opens the TV's settings, the options menu and the landscape
 * organizer for the shown landscape, whose pick the stage then shows.
 */
public class TvFragment extends Fragment {
    private static final int LANDSCAPE_REQUEST_CODE = 1;

    public class Controller {
        public void openTvSettings() {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

        public void openOptions() {
            getActivity().openOptionsMenu();
        }
    }

    private final Controller controller = new Controller();

    public Controller getController() {
        return controller;
    }

    private App getApp() {
        return ((MainActivity) getActivity()).getApp();
    }

    /**
     * Lists the user's landscapes (each saved file read as the importer reads a picked one), the
     * shown one (else landscapeId) selected, with the Default row for the screen's location.
     */
    public void openLandscape(String landscapeId) {
        PhotoImporter importer = new PhotoImporter(getActivity());
        ArrayList<String> ids = new ArrayList<String>();
        for (File file : LandscapeGallery.listLandscapeFiles()) {
            LandscapeInfo info = importer.parseIntent(new Intent().setData(LandscapeGallery.getLandscapeUri(file))).getLandscapeInfo();
            if (info != null) {
                ids.add(info.getId());
            }
        }
        Landscape shown = getApp().getYoStage().getLandscape();
        Intent intent = new Intent().setClassName(getActivity(), "yo.host.ui.LandscapeOrganizerActivity");
        intent.putStringArrayListExtra("ids", ids);
        intent.putExtra("selectedId", shown != null ? shown.info.getId() : landscapeId);
        intent.putExtra("resolvedLocationId", getApp().getHostContext().getLocation().getResolvedId());
        startActivityForResult(intent, LANDSCAPE_REQUEST_CODE);
    }

    /** The picked landscape, or the location's own for the Default row (a null id). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LANDSCAPE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            getApp().loadLandscape(data.getStringExtra("selectedId"));
        }
    }
}
