/*
 * Shows landscape actions as a list in a child preference fragment and routes each picked action
 * to the matching FragmentNavigator screen. The list comes from an XML resource that the child
 * loads in onCreate. A back press finishes step 9 instead of going back.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.ui.nav.FragmentNavigator;

public class SelectActionFragment extends BaseEraserFragment {

    private View preferenceContainer;

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here, with step 9 finished whatever the list shows.
        getNavigator().finish(9);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
        preferenceContainer = view.findViewById(R.id.preference_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preference fragment is this fragment's child, as its container is in this view. On
        // recreation the child fragment manager restores it, so it is added only on first creation
        // to avoid a duplicate.
        if (savedInstanceState == null) {
            ActionsPreferenceFragment fragment = new ActionsPreferenceFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.preference_container, fragment).commit();
        }
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Select action");
    }

    public static class ActionsPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The list is loaded here rather than in onCreatePreferences, which stays empty.
            addPreferencesFromResource(R.xml.landscape_actions);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Each known key opens its screen through the activity's fragment manager rather than
            // this fragment's child manager. Any other key opens nothing, and every click still
            // reaches the base handler.
            FragmentManager manager = getActivity().getSupportFragmentManager();
            switch (preference.getKey()) {
                case "key_horizon":
                    FragmentNavigator.showHorizon(manager, true);
                    break;

                case "key_crop":
                    FragmentNavigator.showCrop(manager, false, true, true);
                    break;

                case "key_erase":
                    FragmentNavigator.showEraseSky(manager, true, false, false);
                    break;

                case "key_props":
                    FragmentNavigator.showProperties(manager, true, false);
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }
}
