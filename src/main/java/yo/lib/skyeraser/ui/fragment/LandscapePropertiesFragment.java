/*
 * Lets the user view and edit the name, photo source and description of the landscape held by the
 * host activity's photo, with a thumbnail and a permission switch beside them. The fields are
 * filled from that landscape info when the view is created. They are enabled or disabled once
 * photo data arrives, and the same photo data decides whether a forward menu item appears. Both
 * the forward item and a back press copy the fields back into the info through one routine and
 * then complete the step. goToNextStep then picks between leaving the editor and launching step 5.
 */
package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.SystemContext;
import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.cv.BitmapUtils;
import yo.lib.skyeraser.util.EditTextUtils;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandscapePropertiesFragment extends BaseEraserFragment {

    private TextView nameView;
    private TextView sourceView;
    private TextView descriptionView;
    private ImageView thumbView;
    /**
     * Set only by a back press that saved a changed edit; goToNextStep then leaves the editor
     * instead of launching the next step.
     */
    private boolean landscapeChanged;

    @MenuRes
    private int menuRes = -1;

    private SwitchCompat legalNoteSwitch;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thumbView = (ImageView) view.findViewById(R.id.thumb_preview);
        nameView = (TextView) view.findViewById(R.id.landscape_name);
        nameView.setHint(LocaleManager.translate("Name"));
        sourceView = (TextView) view.findViewById(R.id.source);
        sourceView.setHint(LocaleManager.translate("Photo source"));
        descriptionView = (TextView) view.findViewById(R.id.description);
        descriptionView.setHint(LocaleManager.translate("Description"));
        legalNoteSwitch = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
        legalNoteSwitch.setText(LocaleManager.translate("I give my permission to include this landscape inside YoWindow collection"));
        // This needs the host activity's photo to exist already, and the name view must be an
        // EditText, since fillFields casts it.
        fillFields(getHostActivity().getPhoto().landscapeInfo);
    }

    @Override
    public void showPhotoData(PhotoData photoData) {
        super.showPhotoData(photoData);

        int thumbSize = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        thumbView.setImageBitmap(BitmapUtils.createThumbnail(photoData, thumbSize));
        refreshForwardMenu();
        setFieldsEnabled(photoData);
    }

    private void refreshForwardMenu() {
        // Only photos with a source URI get the forward item; otherwise menuRes keeps its value
        // and the menu is not rebuilt.
        if (getPhotoData() != null && getPhotoData().hasSourcePhotoUri()) {
            menuRes = R.menu.sky_eraser_forward;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * A non-editable photo leaves all four inputs disabled, the permission switch included.
     */
    private void setFieldsEnabled(PhotoData photoData) {
        nameView.setEnabled(photoData.isEditable());
        sourceView.setEnabled(photoData.isEditable());
        descriptionView.setEnabled(photoData.isEditable());
        legalNoteSwitch.setEnabled(photoData.isEditable());
    }

    private void fillFields(LandscapeInfo info) {
        // The name field always takes focus: with a saved name the cursor goes to its end, and
        // without one the keyboard opens. An empty description or source leaves that field's
        // current text.
        if (!TextUtils.isEmpty(info.getName())) {
            nameView.setText(info.getName());
            EditTextUtils.focusAndMoveCursorToEnd((EditText) nameView);
        } else {
            EditTextUtils.focusAndShowKeyboard((EditText) nameView);
        }
        if (!TextUtils.isEmpty(info.getDescription())) {
            descriptionView.setText(info.getDescription());
        }
        if (!TextUtils.isEmpty(info.getPhotoSource())) {
            sourceView.setText(info.getPhotoSource());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.forward) {
            try {
                // A missing name already shows an error on the field, so the exception is dropped
                // and the item still counts as handled; no event is sent then.
                saveLandscape();
                // Only a new landscape counts as made; editing an existing one sends no analytics
                // event.
                if (!editingExisting) {
                    SystemContext.getInstance().tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("sky_eraser")
                            .setAction("landscape_made")
                            .build());
                }
            } catch (IncompleteLandscapeException ignored) {
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void goToNextStep() {
        super.goToNextStep();
        // After an edit that changed the landscape, step 5 is closed, with finish when there is a
        // back stack and goBack otherwise; any other case launches step 5.
        if (isEditing() && landscapeChanged) {
            if (hasBackStack()) {
                getNavigator().finish(5);
            } else {
                getNavigator().goBack(5);
            }
        } else {
            getStepLauncher().launch(5);
        }
    }

    private void saveLandscape() throws IncompleteLandscapeException {
        // A false result, from a missing name or an info without an id, throws before
        // completeStep, so the step is not completed.
        if (!applyFieldsToInfo(getHostActivity().getPhoto().landscapeInfo)) {
            throw new IncompleteLandscapeException();
        }
        completeStep(false);
    }

    /**
     * Copies the entered values into the landscape info; returns false when the name is missing.
     */
    private boolean applyFieldsToInfo(LandscapeInfo info) {
        boolean ok = false;
        // An info with an empty id is left untouched and reports false without any field error.
        if (!TextUtils.isEmpty(info.getId())) {
            String name = nameView.getText().toString();
            // The name is compared and stored before the empty check, untrimmed, so an empty name
            // is still written into the info and can set the changed flag.
            updateChangedFlag(info.getName(), name);
            info.setName(name);
            if (TextUtils.isEmpty(name)) {
                nameView.setError(LocaleManager.translate("Name"));
                nameView.requestFocusFromTouch();
            } else {
                // Description and source are trimmed, and a null text becomes "", so "  hills " is
                // stored and compared as "hills".
                String description = descriptionView.getText() == null ? "" : descriptionView.getText().toString().trim();
                updateChangedFlag(info.getDescription(), description);
                info.setDescription(description);
                String source = sourceView.getText() == null ? "" : sourceView.getText().toString().trim();
                updateChangedFlag(info.getPhotoSource(), source);
                info.setPhotoSource(source);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Once the changed flag is set it stays set. The comparison is exact, so "Paris" to "paris" is
     * a change, and so is an old null value against a new "".
     */
    private void updateChangedFlag(String oldValue, String newValue) {
        if (!isChanged()) {
            setChanged(!newValue.equals(oldValue));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the base class when there is no photo data or the photo has a source URI,
        // and also when the photo is not editable.
        if (getPhotoData() == null || getPhotoData().hasSourcePhotoUri()) {
            return super.onBackPressed();
        }
        if (!getPhotoData().isEditable()) {
            return super.onBackPressed();
        }

        // Back is consumed after completing a changed edit, or when the name is missing so its
        // error stays on screen. Back proceeds (false) when the fields saved and nothing needs
        // completing.
        boolean saved = applyFieldsToInfo(getHostActivity().getPhoto().landscapeInfo);
        if (isEditing() && saved && isChanged()) {
            landscapeChanged = true;
            completeStep(true);
        } else if (saved) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for the
        // forward item.
        setHasOptionsMenu(true);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Properties");
    }

    /**
     * Thrown only by saveLandscape, when the fields could not be applied to the info.
     */
    private static class IncompleteLandscapeException extends Exception {

    }
}
