/*
 * Runs the sky-eraser flow as a stack of fragments around one PhotoData. onCreate picks the start
 * from the intent action: the photo picker or a stub source URI, a landscape or new photo imported
 * through PhotoImporter, or PhotoData taken straight from the intent. Imports store an
 * ImportResult so that onPostResume calls routeAfterLoad, which shows the first fragment and
 * clears it. Fragments then drive the flow through onAccept, onBack, onClose and setParam,
 * finishWithResult returns the landscape directory URL with change and task flags, and an empty
 * back stack finishes the activity.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import java.util.List;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.core.PhotoImporter.ImportResult;
import yo.lib.skyeraser.tasks.PhotoProvider;
import yo.lib.skyeraser.tasks.TaskTracker;
import yo.lib.skyeraser.ui.fragment.AcceptListener;
import yo.lib.skyeraser.ui.fragment.BaseEraserFragment;
import yo.lib.skyeraser.ui.fragment.NavigationListener;
import yo.lib.skyeraser.ui.fragment.ParamListener;
import yo.lib.skyeraser.ui.nav.FragmentNavigator;
import yo.lib.skyeraser.util.AppUtils;
import yo.lib.skyeraser.util.ThreadUtils;

public class SkyEraserActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, PhotoProvider, AcceptListener, NavigationListener, ParamListener {

    /**
     * When true, action_open_any imports sourceUri directly instead of opening the photo picker,
     * and openSourceUri then goes straight to the erase-sky screen.
     */
    public static boolean stubMode;
    private Toolbar toolbar;
    private PhotoData photoData;
    private PhotoImporter photoImporter;
    private ImportResult importResult;
    /**
     * Flags set by fragments through setParam; finishWithResult copies them into the result as
     * top-level extras.
     */
    private Bundle params;
    /**
     * True when an imported photo has no source photo URI; routeAfterLoad then saves the landscape
     * as the last one in the sample app.
     */
    private boolean needsSaveCopy;
    public static Uri sourceUri;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        stubMode = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView put content
        // in the window.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sky_eraser_main);

        params = new Bundle();

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

        initImporter(savedInstanceState);
        applyIntentParams();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Only a fresh start reads the action; after recreation the FragmentManager restores its
        // fragments and only photoData is taken back from the saved state.
        if (savedInstanceState == null) {
            // action_open_any is matched exactly, while the actions below are compared ignoring
            // case; any other action, including none, closes the activity.
            if ("action_open_any".equals(getIntent().getAction())) {
                try {
                    if (stubMode) {
                        openSourceUri();
                    } else {
                        // 100 is the photo picker request code
                        startActivityForResult(photoImporter.createPhotoPickerIntent(), 100);
                    }
                } catch (Exception e) {
                    // Any failure to start the picker shows a toast and closes the activity, which
                    // has no screen to show.
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if ("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity".equalsIgnoreCase(getIntent().getAction())) {
                openLandscape();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA".equalsIgnoreCase(getIntent().getAction())) {
                openPhotoData();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO".equalsIgnoreCase(getIntent().getAction())) {
                openNewPhoto();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equalsIgnoreCase(getIntent().getAction())) {
                openProperties();
            } else {
                finish();
            }
        } else {
            photoData = savedInstanceState.getParcelable("extra_photo_data");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoData is parcelled into the saved state and read back in onCreate when the activity
        // is recreated.
        outState.putParcelable("extra_photo_data", photoData);
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled here, so photoData must not be used after destruction. On a
        // configuration change the saved state hands this same photoData to the new instance, so
        // it is kept.
        if (photoData != null && !isChangingConfigurations()) {
            photoData.recycleBitmaps();
            photoData = null;
        }
        super.onDestroy();
    }

    /**
     * Each key in extra_params whose value is true is marked finished in the shared TaskTracker;
     * false or non-boolean values read as false and are skipped.
     */
    private void applyIntentParams() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("extra_params")) {
                Bundle params = extras.getBundle("extra_params");

                for (String item : params.keySet()) {
                    if (params.getBoolean(item, false)) {
                        TaskTracker.getInstance().markFinished(item);
                    }
                }
            }
        }
    }

    /**
     * Writes every finished task name as true under extra_params, the same shape applyIntentParams
     * reads, so the bundle can be passed in again on a later launch.
     */
    private void addFinishedParams(Intent intent) {
        List<String> finished = TaskTracker.getInstance().getFinished();
        Bundle params = new Bundle();
        for (String item : finished) {
            params.putBoolean(item, true);
        }
        intent.putExtra("extra_params", params);
    }

    /**
     * PhotoData comes ready in the intent, so no save copy is needed and routing happens at once
     * instead of waiting for onPostResume.
     */
    private void openPhotoData() {
        photoData = getIntent().getParcelableExtra("extra_photo_data");
        needsSaveCopy = false;
        routeAfterLoad();
    }

    /**
     * Pairs with openPhotoData and applyIntentParams, which read extra_photo_data and extra_params
     * back.
     */
    public static Intent createPhotoDataIntent(Activity context, PhotoData photoData, Bundle params) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA");
        intent.putExtra("extra_photo_data", photoData);
        intent.putExtra("extra_params", params);
        return intent;
    }

    /**
     * openProperties imports this URI like a landscape, and routeAfterLoad shows the properties
     * screen unless the photo has a source URI.
     */
    public static void startForProperties(Activity context, String uri, int requestCode) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(Uri.parse(uri));
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the landscape exactly as openLandscape does; routeAfterLoad tells the two apart by the
     * intent action.
     */
    private void openProperties() {
        openLandscape();
    }

    /**
     * An invalid parse closes the activity; otherwise storing importResult makes the next
     * onPostResume route to the first screen.
     */
    private void openLandscape() {
        ImportResult result = photoImporter.parseIntent(getIntent());
        if (!result.getValid()) {
            finish();
        } else {
            photoData = new PhotoData(result.getLandscapeInfo(), result.uri);

            checkNeedsSave();
            importResult = result;
        }
    }

    /**
     * Treats the launching intent as a successful picker result with request code 100, so the data
     * URI set by startNewPhoto is imported like a picked photo.
     */
    private void openNewPhoto() {
        ImportResult result = photoImporter.handleActivityResult(100, RESULT_OK, getIntent());
        if (!result.getValid()) {
            finish();
        } else {
            photoData = new PhotoData(result.getLandscapeInfo(), result.uri);

            checkNeedsSave();
            importResult = result;
        }
    }

    /**
     * Only ever sets the flag; openPhotoData is where it is cleared.
     */
    private void checkNeedsSave() {
        if (photoData != null && !photoData.hasSourcePhotoUri()) {
            needsSaveCopy = true;
        }
    }

    /**
     * A new importer is created on every onCreate, including after recreation.
     */
    private void initImporter(Bundle savedInstanceState) {
        photoImporter = new PhotoImporter(this);
    }

    /**
     * The topmost eraser fragment gets the first chance; otherwise default back handling pops the
     * back stack, and popping the last entry finishes the activity through onBackStackChanged.
     */
    @Override
    public void onBackPressed() {
        BaseEraserFragment fragment = findBaseFragment();
        boolean handled = fragment != null ? fragment.handleBackPressed() : false;
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        BaseEraserFragment fragment = findBaseFragment();

        if (fragment != null) {
            fragment.setWindowFocus(hasFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case android.R.id.home: {
            BaseEraserFragment fragment = findBaseFragment();
            // Same order as back: the fragment may consume it, otherwise one back stack entry is
            // popped.
            if (fragment == null || !fragment.handleBackPressed()) {
                getSupportFragmentManager().popBackStack();
            }

            break;
        }
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Returns null while the back stack is empty, even if fragments are attached. Otherwise it
     * scans the fragment list from the end and returns the last BaseEraserFragment; null entries
     * fail instanceof and are skipped.
     */
    private BaseEraserFragment findBaseFragment() {
        List<Fragment> list = getSupportFragmentManager().getFragments();

        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            return null;
        }

        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment fragment = list.get(i);

            if (fragment instanceof BaseEraserFragment) {
                return (BaseEraserFragment) fragment;
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each source code picks the next step: 4 and 6 do nothing, 5 finishes with a result, 7
     * finishes without one, and any code not listed throws UnsupportedOperationException.
     */
    @Override
    public void onAccept(int source) {
        switch (source) {
        case 1:
            FragmentNavigator.showNewPhotoWelcome(getSupportFragmentManager(), true);
            break;
        case 2:
            FragmentNavigator.showProperties(getSupportFragmentManager(), false);
            break;
        case 3:
            // Needs photoData to be set; photos with a source URI go on to the horizon screen,
            // others finish with a result at once.
            if (photoData.hasSourcePhotoUri()) {
                FragmentNavigator.showHorizon(getSupportFragmentManager(), false);
            } else {
                finishWithResult();
            }
            break;
        case 4:
            break;
        case 5:
            finishWithResult();
            break;
        case 8:
            FragmentNavigator.showEraseSky(getSupportFragmentManager(), true, false);
            break;
        case 6:
            break;
        case 7:
            finish();
            break;
        default:
            throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + source);
        }
    }

    @Override
    public void onBack(int source) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onClose(int source) {
        // Closing from any fragment ends the flow with a result rather than a plain finish.
        finishWithResult();
    }

    @Override
    public void setParam(String name, boolean value) {
        params.putBoolean(name, value);
    }

    /**
     * Requires photoData and its landscapeInfo. extra_has_changes is only added while a fragment
     * is on the back stack, so it can be absent from the result.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.setData(Uri.parse(photoData.landscapeInfo.getDirUrl()));
        BaseEraserFragment baseEraserFragment = findBaseFragment();
        if (baseEraserFragment != null) {
            intent.putExtra("extra_has_changes", baseEraserFragment.hasChanges());
        }
        addFinishedParams(intent);
        // Params set through setParam land as top-level extras beside extra_params, not inside it.
        copyParams(intent);

        setResult(RESULT_OK, intent);

        finish();
    }

    private void copyParams(Intent intent) {
        intent.putExtras(params);
    }

    /**
     * Android calls this before onPostResume, so the importResult stored here is routed as soon as
     * the activity resumes. A result PhotoImporter judges invalid closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ImportResult result = photoImporter.handleActivityResult(requestCode, resultCode, data);
        if (!result.getValid()) {
            finish();
        } else {
            photoData = new PhotoData(result.getLandscapeInfo(), result.uri);

            checkNeedsSave();
            importResult = result;
        }
    }

    @Override
    public PhotoImporter getEngine() {
        return photoImporter;
    }

    @Override
    public PhotoData getPhoto() {
        return photoData;
    }

    /**
     * The first loaded photo is kept as given; later ones are merged into the existing object.
     */
    @Override
    public void setLoadedPhoto(PhotoData photoData) {
        if (this.photoData == null) {
            this.photoData = photoData;
        } else {
            this.photoData.merge(photoData);
        }
    }

    private void openSourceUri() {
        // Wraps sourceUri in a picker-style intent so the import follows the same path as a photo
        // picked with request code 100.
        Intent mockIntent = new Intent();
        mockIntent.setData(sourceUri);
        final ImportResult importResult = photoImporter.handleActivityResult(100, RESULT_OK, mockIntent);
        if (!importResult.getValid()) {
            finish();
        } else {
            photoData = new PhotoData(importResult.getLandscapeInfo(), importResult.uri);

            // Navigation is posted, and the posted Runnable returns early if the activity is
            // already finishing, so no fragment is shown on a closing activity.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    if (stubMode) {
                        FragmentNavigator.showEraseSky(getSupportFragmentManager(), true, true);
                    } else {

                        if (importResult.getNewLandscape()) {
                            throw new Error("NOT implemented");
                        }
                        FragmentNavigator.showCrop(getSupportFragmentManager(), true, true, false);
                    }
                }
            });

        }
    }

    /**
     * Finishes once the last fragment is popped; the listener only hears about changes, so the
     * empty stack at startup does not trigger it.
     */
    @Override
    public void onBackStackChanged() {
        final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            finish();
        }
    }

    /**
     * The action matches onCreate's case-insensitive check; path becomes the intent data, and
     * onCreate hands the whole intent to PhotoImporter.parseIntent.
     */
    public static Intent createLandscapeIntent(Context context, String path) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity");
        intent.setData(Uri.parse(path));

        return intent;
    }

    /**
     * resultCode is used as the request code of startActivityForResult; params, when given, are
     * read by applyIntentParams.
     */
    public static void startNewPhoto(Activity context, String path, Bundle params, int resultCode) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(Uri.parse(path));

        if (params != null) {
            intent.putExtra("extra_params", params);
        }

        context.startActivityForResult(intent, resultCode);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Routes only after an import stored a result; onPostResume follows both onCreate and
        // onActivityResult, so the first screen appears once the activity is resumed.
        if (importResult != null) {
            routeAfterLoad();
        }
    }

    private void routeAfterLoad() {
        // Requires photoData to be set. Photos with a source URI always go to the crop screen,
        // whatever the action.
        if (photoData.hasSourcePhotoUri()) {
            FragmentNavigator.showCrop(getSupportFragmentManager(), true, true, false);
        } else {

            // With no action nothing is shown, but importResult is still cleared below.
            if (getIntent().getAction() != null) {
                boolean handled = false;

                switch (getIntent().getAction()) {
                case "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES":
                    showProperties();
                    handled = true;
                    break;
                }

                if (!handled) {
                    // Only the sample app records the last landscape, and only when checkNeedsSave
                    // flagged the photo.
                    if (AppUtils.isSampleApp(this) && needsSaveCopy) {
                        AppUtils.saveLastLandscape(this, photoData.landscapeInfo.getDirUrl());
                    }

                    // Landscapes without sky go to the crop screen; with sky, the intent picks
                    // between the select-action and erase-sky screens.
                    if (photoData.landscapeInfo.hasSky()) {
                        // extra_select_action defaults to true, which opens the select-action screen.
                        if (getIntent().getBooleanExtra("extra_select_action", true)) {
                            FragmentNavigator.showSelectAction(getSupportFragmentManager(), true, true);
                        } else {
                            FragmentNavigator.showEraseSky(getSupportFragmentManager(), true, true, true);
                        }
                    } else {
                        FragmentNavigator.showCrop(getSupportFragmentManager(), true, true, true, true);
                    }
                }
            }
        }

        // Cleared so that later resumes, such as coming back from another app, do not navigate
        // again.
        importResult = null;
    }

    private void showProperties() {
        FragmentNavigator.showProperties(getSupportFragmentManager(), true, true);
    }
}
