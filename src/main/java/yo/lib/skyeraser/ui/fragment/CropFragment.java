/*
 * Runs the crop step of the editor: the photo is shown in a CropImageView where the user places
 * and zooms it, and the resulting pivot and undisclosed size are kept per screen orientation in
 * the photo's LandscapeInfo. When the photo loads, copies of the existing portrait and landscape
 * infos become the baseline that hasUnsavedChanges compares against. The placement is written back
 * from the view on forward, on back, on stop for photos without a source URI, and before each
 * orientation change, after which the view receives the info for the new orientation. The rotate
 * action rotates the photo when memory allows, clears the placement and reloads it.
 */
package yo.lib.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import rs.lib.display.Point2;
import rs.lib.geom.Size;
import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.tasks.ResultListener;
import yo.lib.skyeraser.ui.nav.PhotoRotator;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfo.OrientationInfo;

public class CropFragment extends BaseEraserFragment implements CropImageView.CropEventListener, ResultListener {

    private CropImageView cropView;

    /**
     * A Configuration orientation value; it picks which of the two orientation infos is read and
     * written.
     */
    private int orientation;

    /**
     * Created in onViewCreated on the calling thread's looper; onPhotoLoaded posts the view setup
     * through it.
     */
    private Handler handler;

    @MenuRes
    private int menuResId = -1;

    private ViewGroup previewContainer;
    /**
     * Static, so it is shared by all instances: the pinch hint appears once until some instance
     * passes through onStop, which clears it.
     */
    private static boolean guideShown = false;
    private View guideSection;

    /**
     * Copies of the orientation infos taken when the photo was loaded, used to detect unsaved changes.
     */
    private class OrientationInfoPair {
        public OrientationInfoPair(OrientationInfo portraitInfo, OrientationInfo landscapeInfo) {
            this.portraitInfo = portraitInfo;
            this.landscapeInfo = landscapeInfo;
        }

        private OrientationInfo portraitInfo;
        private OrientationInfo landscapeInfo;

        /**
         * True only when both the portrait and the landscape info equal the baseline; equals is
         * needed because storeOrientationParams installs a new object each time it stores.
         */
        public boolean matches(LandscapeInfo landscapeInfo) {
            OrientationInfo newPortraitInfo = landscapeInfo.getPortraitInfo();
            OrientationInfo newLandscapeInfo = landscapeInfo.getLandscapeInfo();

            return sameInfo(newPortraitInfo, this.portraitInfo)
                    && sameInfo(newLandscapeInfo, this.landscapeInfo);
        }

        /**
         * Two nulls count as equal; a null on only one side counts as a change.
         */
        private boolean sameInfo(OrientationInfo newInfo, OrientationInfo oldInfo) {
            return newInfo == null ? oldInfo == null
                    : newInfo.equals(oldInfo);
        }
    }

    /**
     * Null until onPhotoLoaded runs; while null, storeOrientationParams writes nothing and
     * hasUnsavedChanges reports false.
     */
    private OrientationInfoPair savedInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cropView = (CropImageView) view.findViewById(R.id.editor_view);

        handler = new Handler();

        // Must follow the cropView lookup, since setCurrentOrientation forwards the value to the
        // view.
        setCurrentOrientation(getResources().getConfiguration().orientation);

        previewContainer = (ViewGroup) view.findViewById(R.id.preview_container);

        cropView.setCropEventListener(this);

        guideSection = view.findViewById(R.id.guide_section);
    }

    private void setCurrentOrientation(int orientation) {
        Logger.logVerbose("CropFragment", "setCurrentOrientation: orientation=%d", orientation);
        this.orientation = orientation;
        cropView.setCurrentOrientation(this.orientation);
    }

    @Override
    public boolean handleBackPressed() {
        boolean result;

        if (isEditingInProgress()) {
            // Stored first so the unsaved-changes check sees the placement currently on screen.
            storeOrientationParams();

            // The back press is consumed only when the placement differs from the baseline;
            // otherwise false lets the default back handling run.
            if (hasUnsavedChanges()) {
                finishEditing(true);
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean hasUnsavedChanges() {
        return savedInfo != null && !savedInfo.matches(getPhotoData().landscapeInfo);
    }

    @Override
    protected void updateNavigation() {
        super.updateNavigation();

        // Step 1 is marked either as having a following step or as the last one, depending on
        // hasNextStep.
        if (hasNextStep()) {
            getStepsView().markStepHasNext(1);
        } else {
            getStepsView().markStepLast(1);
        }
    }

    @Override
    protected String getTitleText() {
        return LocaleManager.translate("Crop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated until onPhotoLoaded sets the menu resource and invalidates the menu.
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);

            // With no photo data, or a photo that has a source URI, every inflated item stays
            // visible; otherwise the item at index 1 is hidden.
            if (getPhotoData() == null || getPhotoData().hasSourcePhotoUri()) {
                return;
            }

            MenuItem rotateItem = menu.getItem(1);
            rotateItem.setVisible(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PhotoData photoData = getPhotoData();
        // On stop the placement is written back only for photos without a source URI.
        if (photoData != null && !photoData.hasSourcePhotoUri()) {
            storeOrientationParams();
        }
        // Clearing the static flag lets the pinch hint show again on the next photo load.
        guideShown = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.forward) {
            storeOrientationParams();
            getStepListener().onStepFinished(1);
        } else if (item.getItemId() == R.id.rotate) {
            boolean errorOnRotation = false;
            // When the memory check fails the photo is left unchanged and only a short error toast
            // is shown.
            if (!PhotoImporter.isEnoughMemoryForRotation(getPhotoData())) {
                errorOnRotation = true;
            }
            if (!errorOnRotation) {
                PhotoRotator.rotatePhoto(getController());
                // After rotating, the stored placement is cleared and the photo reloaded, so the
                // view starts without the pivot and size set for the unrotated image.
                resetPivotAndScale();
                reloadPhoto();
            }
            if (errorOnRotation) {
                Toast.makeText(getActivity(), LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds a fresh OrientationInfo from the view and stores it under the current orientation,
     * replacing the old object. For an orientation that is neither portrait nor landscape, or
     * before the photo has loaded (the view then shows no placement), nothing is stored.
     */
    private void storeOrientationParams() {
        Logger.logVerbose("CropFragment", "storeOrientationParams: orientation=%d", orientation);
        if (savedInfo == null) {
            return;
        }

        LandscapeInfo landscapeInfo = getController().getPhoto().landscapeInfo;

        PointF photoPivot = cropView.getPhotoPivot();

        Size undisclosedSize = cropView.getUndisclosedSize();

        OrientationInfo orientationInfo = new OrientationInfo();
        orientationInfo.setPivot(new Point2(photoPivot.x, photoPivot.y));
        orientationInfo.setUndisclosedSize(undisclosedSize);

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                landscapeInfo.setPortraitInfo(orientationInfo);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeInfo.setLandscapeInfo(orientationInfo);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the reference cleared, onPhotoLoaded skips the view setup while no view exists.
        cropView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_frame_fragment, container, false);
    }

    @Override
    public void onEditorReset() {
        refreshView();
    }

    private void resetPivotAndScale() {
        Logger.logVerbose("CropFragment", "resetPivotAndScale");

        getPhotoData().landscapeInfo.resetDisplayModeParams();

        cropView.setLandscapeOrientationInfo(null);
    }

    /**
     * Portrait reads the portrait info; every other orientation value, undefined included, reads
     * the landscape info.
     */
    private OrientationInfo getOrientationInfo() {
        LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;

        return orientation == Configuration.ORIENTATION_PORTRAIT ? landscapeInfo.getPortraitInfo()
                : landscapeInfo.getLandscapeInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.logVerbose("CropFragment", "onConfigurationChanged: orientation=%d", newConfig.orientation);

        // Order matters: the placement is saved under the old orientation before the field
        // changes, then the new orientation's info goes to the view. Turning from portrait to
        // landscape thus stores the current pivot as the portrait info and shows the stored
        // landscape info, which is null if none was saved yet.
        storeOrientationParams();

        setCurrentOrientation(newConfig.orientation);

        applyLandscapeOrientationInfo();
    }

    private void applyLandscapeOrientationInfo() {
        Logger.logVerbose("CropFragment", "applyLandscapeOrientationInfo");

        OrientationInfo info = getOrientationInfo();

        cropView.setLandscapeOrientationInfo(info);
    }

    @Override
    public void onPhotoLoaded(final PhotoData photoData) {

        Logger.logVerbose("CropFragment", "onPhotoDataLoaded");

        // Copies keep the baseline fixed while the live LandscapeInfo is edited; a missing info
        // stays null in the baseline.
        OrientationInfo portraitInfoCopy = photoData.landscapeInfo.getPortraitInfo() != null
                ? photoData.landscapeInfo.getPortraitInfo().copy() : null;
        OrientationInfo landscapeInfoCopy = photoData.landscapeInfo.getLandscapeInfo() != null
                ? photoData.landscapeInfo.getLandscapeInfo().copy() : null;
        savedInfo = new OrientationInfoPair(portraitInfoCopy, landscapeInfoCopy);
        // Setting the menu resource and invalidating makes onCreateOptionsMenu run again and
        // inflate the crop menu.
        menuResId = R.menu.sky_eraser_crop_menu;
        getActivity().invalidateOptionsMenu();

        if (cropView != null) {
            // The view setup runs on a later turn of the handler's looper rather than inside this
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyLandscapeOrientationInfo();

                    cropView.setRealPhotoSampleSize(photoData.sampleSize);

                    cropView.setPhotoBitmap(photoData.photoBitmap, orientation);
                    showPinchHint();
                }
            });
        }

        super.onPhotoLoaded(photoData);
    }

    private void showPinchHint() {
        // Shown at most once while the static flag stays set.
        if (!guideShown) {
            String msg = LocaleManager.translate("Разместите пейзаж на экране");
            msg += "\n" + LocaleManager.translate("Pinch to zoom");
            showGuide((ViewGroup) guideSection, msg);
            guideShown = true;
        }
    }
}
