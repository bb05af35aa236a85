package yo.lib.skyeraser.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.tasks.PhotoProvider;
import yo.lib.skyeraser.tasks.ResultHandler;
import yo.lib.skyeraser.tasks.ResultListener;
import yo.lib.skyeraser.tasks.TaskQueue;

/**
 * A screen of the editor, hosted by SkyEraserActivity. It shows the activity's photo, loading it
 * first when its bitmaps are gone, and reports its end to the activity by step codes.
 * "arg_save_on_exit" marks an existing landscape being edited: its changes are saved when the
 * screen is left; "arg_finish_on_exit" closes the editor after that instead of going back.
 */
public class BaseEraserFragment extends Fragment implements ResultListener {

    protected boolean editingExisting;
    private boolean finishOnExit;
    private boolean changed;
    private final Steps steps = new Steps();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            editingExisting = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }
        // Changes made before a restart (e.g. a rotation) still count.
        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean("changed", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changed", changed);
    }

    /**
     * The photo is shown once the subclass has found its views: loaded now if its bitmaps are gone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoData photo = getPhotoData();
                if (getView() == null || photo == null) {
                    return;
                }
                if (photo.isRecycled()) {
                    reloadPhoto();
                } else {
                    onPhotoLoaded(photo);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNavigation();
    }

    /**
     * Loads the activity's photo again; a failure comes to onLoadFailed, the photo to onPhotoLoaded
     * while this screen still has its activity (after a restart while loading, the new screen
     * loads the photo itself).
     */
    protected void reloadPhoto() {
        showLoading();
        TaskQueue.processPhoto(getController(), new ResultHandler(getActivity(), getController(), new ResultListener() {
            @Override
            public void onPhotoLoaded(PhotoData photoData) {
                if (getActivity() != null) {
                    BaseEraserFragment.this.onPhotoLoaded(photoData);
                }
            }

            @Override
            public void onLoadFailed() {
                BaseEraserFragment.this.onLoadFailed();
            }
        }));
    }

    /**
     * The activity merges a loaded photo into its own but keeps its editability: it is taken here.
     */
    @Override
    public void onPhotoLoaded(PhotoData photoData) {
        getPhotoData().setEditable(photoData.isEditable());
        hideLoading();
        showPhotoData(photoData);
    }

    @Override
    public void onLoadFailed() {
        hideLoading();
    }

    public void showPhotoData(PhotoData photoData) {
    }

    public boolean handleBackPressed() {
        return onBackPressed();
    }

    /**
     * True when back was consumed; false lets the activity go back.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setWindowFocus(boolean hasFocus) {
    }

    /**
     * Changes on this screen, or changes already saved from the editor.
     */
    public boolean hasChanges() {
        return hasUnsavedChanges() || (getPhotoData() != null && getPhotoData().isSaved());
    }

    public boolean hasUnsavedChanges() {
        return isChanged();
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isEditingInProgress() {
        return editingExisting;
    }

    public boolean isEditing() {
        return isEditingInProgress();
    }

    protected boolean hasNextStep() {
        return !editingExisting;
    }

    protected boolean hasBackStack() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Ends the step: the landscape is saved when asked or when it is new, then goToNextStep runs.
     */
    protected void completeStep(boolean save) {
        if (save || getPhotoData().hasSourcePhotoUri()) {
            save(new Runnable() {
                @Override
                public void run() {
                    goToNextStep();
                }
            });
        } else {
            goToNextStep();
        }
    }

    /**
     * Ends editing an existing landscape (saved when asked) and leaves the screen.
     */
    protected void finishEditing(boolean save) {
        Runnable leave = new Runnable() {
            @Override
            public void run() {
                if (finishOnExit) {
                    getNavigator().finish(0);
                } else {
                    getNavigator().goBack(0);
                }
            }
        };
        if (save) {
            save(leave);
        } else {
            leave.run();
        }
    }

    /**
     * Runs next once the landscape is written; a failed save (toast) stays on the screen.
     */
    private void save(final Runnable next) {
        final PhotoData photo = getPhotoData();
        getController().getEngine().save(getActivity(), photo, new PhotoImporter.CompletionCallback() {
            @Override
            public void onComplete() {
                if (!TextUtils.isEmpty(photo.landscapeInfo.getDirUrl())) {
                    photo.setSaved(true);
                    next.run();
                }
            }
        });
    }

    protected void goToNextStep() {
    }

    protected void updateNavigation() {
        String title = getTitle();
        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    protected String getTitle() {
        return getTitleText();
    }

    protected String getTitleText() {
        return null;
    }

    protected void refreshView() {
        if (getView() != null) {
            getView().invalidate();
        }
    }

    /**
     * Shows the hint as the only content of the guide section.
     */
    protected void showGuide(ViewGroup section, String text) {
        section.removeAllViews();
        TextView hint = new TextView(getActivity());
        hint.setText(text);
        section.addView(hint);
        section.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    protected void hideLoading() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * The activity's one photo.
     */
    protected PhotoData getPhotoData() {
        return getController().getPhoto();
    }

    protected PhotoProvider getController() {
        return (PhotoProvider) getActivity();
    }

    protected SkyEraserActivity getHostActivity() {
        return (SkyEraserActivity) getActivity();
    }

    protected Steps getStepsView() {
        return steps;
    }

    protected Steps getStepListener() {
        return steps;
    }

    protected Steps getStepLauncher() {
        return steps;
    }

    protected Steps getNavigator() {
        return steps;
    }

    /**
     * The step codes go to the activity: accepted steps open the next screen, finish closes the
     * editor with its result, goBack returns to the previous screen.
     */
    public class Steps {
        public void onStepFinished(int code) {
            launch(code);
        }

        public void launch(int code) {
            ((AcceptListener) getActivity()).onAccept(code);
        }

        public void finish(int code) {
            ((NavigationListener) getActivity()).onClose(code);
        }

        public void goBack(int code) {
            ((NavigationListener) getActivity()).onBack(code);
        }

        /**
         * The editor's layouts show no step indicator, so the marks change nothing on screen.
         */
        public void markStepHasNext(int step) {
        }

        public void markStepLast(int step) {
        }
    }
}
