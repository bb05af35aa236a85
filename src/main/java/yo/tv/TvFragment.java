package yo.tv;

import android.app.Fragment;
import android.content.Intent;
import android.provider.Settings;

/**
 * The TV screen's fragment: opens the TV's settings, the options menu and the landscape
 * organizer for the shown landscape.
 */
public class TvFragment extends Fragment {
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

    public void openLandscape(String landscapeId) {
        Intent intent = new Intent().setClassName(getActivity(), "yo.host.ui.LandscapeOrganizerActivity");
        intent.putExtra("selectedId", landscapeId);
        startActivity(intent);
    }
}
