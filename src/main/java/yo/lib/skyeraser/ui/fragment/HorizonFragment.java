/*
 * Runs the horizon-level step, numbered 2 and always marked as the last step. When the photo loads
 * and its LandscapeInfo has no horizon level yet, a HorizonLoader is started through the
 * LoaderManager behind a loading indicator, and its completion hands the controller's photo to the
 * HorizonView; a photo whose level is already set goes to the view directly. The forward action
 * appears only for photos with a source URI, and back commits a changed horizon through
 * finishEditing while editing is in progress.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.tasks.ResultListener;
import yo.lib.skyeraser.loader.horizon.HorizonLoader;
import yo.lib.skyeraser.ui.view.HorizonView;

public class HorizonFragment extends BaseEraserFragment implements LoaderManager.LoaderCallbacks<Object>, ResultListener {

    private HorizonView horizonView;

    private ViewGroup guideSection;

    @MenuRes
    private int menuResId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_horizon_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.forward) {
            getStepListener().onStepFinished(2);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        horizonView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        horizonView = (HorizonView) view.findViewById(R.id.horizon_image_view);
        guideSection = (ViewGroup) view.findViewById(R.id.guide_section);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // showGuide is called on each start, not once per photo.
        showGuide(guideSection, LocaleManager.translate("Set horizon level"));
    }

    @Override
    protected String getTitleText() {
        return LocaleManager.translate("Horizon Level");
    }

    @Override
    public void onPhotoLoaded(PhotoData photoData) {
        super.onPhotoLoaded(photoData);

        if (photoData.hasSourcePhotoUri()) {
            menuResId = R.menu.sky_eraser_forward;

            // Invalidating makes onCreateOptionsMenu run again with the forward menu.
            getActivity().invalidateOptionsMenu();
        }
        if (!photoData.landscapeInfo.isHorizonLevelSet()) {
            // restartLoader with id 1 replaces any loader already registered under that id.
            getLoaderManager().restartLoader(1, null, HorizonFragment.this);
        } else {
            horizonView.setPhotoData(photoData);
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The loading indicator shown here is hidden again in onLoadFinished.
        showLoading();

        HorizonLoader loader = new HorizonLoader(getActivity());
        loader.setPhotoData(getController().getPhoto());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The delivered result object is ignored; the view reads the photo from the controller.
        horizonView.setPhotoData(getController().getPhoto());
        // Destroying the loader keeps it from delivering its result again.
        getLoaderManager().destroyLoader(loader.getId());
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public boolean handleBackPressed() {

        boolean result;

        // No photo data, or a photo with a source URI, always gets the base handling.
        if (getPhotoData() == null || getPhotoData().hasSourcePhotoUri()) {
            result = super.handleBackPressed();
        } else if (!horizonView.isHorizonChanged() || !isEditingInProgress()) {
            result = super.handleBackPressed();
        } else {
            commitHorizonLevel();
            result = true;
        }
        return result;
    }

    private void commitHorizonLevel() {
        finishEditing(true);
    }

    @Override
    protected void updateNavigation() {
        super.updateNavigation();

        getStepsView().markStepLast(2);
    }
}
