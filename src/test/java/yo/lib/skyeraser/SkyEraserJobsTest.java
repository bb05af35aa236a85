/*
 * Drives SkyEraserActivity end to end under Robolectric: new photos through crop, the welcome
 * screen, erase, horizon and properties to a saved .yla; the photo picker round trip; existing
 * landscapes opened on the action list; restarts mid-edit; and error and cancel paths. Each test
 * starts the activity with an intent, waits for a fragment type and for the photo, acts through
 * menu items, preference clicks, gestures or back presses, then reads the result intent and the
 * descriptor, photo and mask in the saved archive. Background loads and saves are waited for with
 * EditorTesting's helpers, which drain the main looper while polling.
 */
package yo.lib.skyeraser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.geom.Size;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.HorizonFragment;
import yo.lib.skyeraser.ui.fragment.LandscapePropertiesFragment;
import yo.lib.skyeraser.ui.fragment.ResizeFragment;
import yo.lib.skyeraser.ui.fragment.SelectActionFragment;
import yo.lib.skyeraser.ui.fragment.NewPhotoWelcomeFragment;
import yo.lib.skyeraser.ui.view.LinkableTextView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfo.OrientationInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * actions and assertSkyMasked are also used by EraseSkyJobsTest.
 */
public class SkyEraserJobsTest extends EditorTesting {

    @Test
    public void newPhotoIsCroppedThenSkippingTheEraserSavesItAsLandscape() throws Exception {
        // The mixed-case name with a .JPEG extension checks how the landscape name comes from the
        // file: the result is park.yla with name park.
        File jpg = photo("Park.JPEG", 600, 400, Bitmap.CompressFormat.JPEG, 0);
        final SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", jpg);
        waitForScreen(a, CropFragment.class);
        waitForPhoto(a);
        ShadowActivity shadow = shadowOf(a);
        // Rotating a 600 x 400 photo is done off the main thread, so the test waits until the
        // bitmap turns portrait.
        shadow.clickMenuItem(R.id.rotate);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap photo = a.getPhoto().photoBitmap;
                return photo != null && photo.getWidth() < photo.getHeight();
            }
        });
        CropImageView crop = (CropImageView) a.findViewById(R.id.editor_view);
        // Pivot and undisclosed width are read before the gestures so the changes can be compared.
        PointF pivot0 = crop.getPhotoPivot();
        float width0 = crop.getUndisclosedSize().width;
        // Dragging the photo 40 px to the left must move the pivot's x to the right.
        drag(crop, 100, 100, 60, 100);
        // Spreading the fingers from 200 to 400 zooms in two times, which should halve the
        // undisclosed width; below 70% leaves room for rounding.
        pinch(crop, 160, 200, 200, 400);
        assertTrue(crop.getPhotoPivot().x > pivot0.x);
        assertTrue(crop.getUndisclosedSize().width < width0 * 0.7);
        shadow.clickMenuItem(R.id.forward);
        NewPhotoWelcomeFragment welcome = waitForScreen(a, NewPhotoWelcomeFragment.class);
        // The first link span on the welcome screen skips the eraser and saves straight away.
        LinkableTextView link = (LinkableTextView) welcome.getView().findViewById(R.id.link);
        ((Spanned) link.getText()).getSpans(0, link.length(), LinkableTextView.LinkSpan.class)[0].onClick(link);
        waitForFinish(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getData().getPath().endsWith("park.yla"));
        JSONObject json = descriptor(result.getData().getPath());
        assertEquals("park", json.getString("name"));
        // With no erasing done the landscape is saved without a sky.
        assertFalse(json.getBoolean("hasSky"));
        assertEquals(300, json.getInt("horizonLevel"));
        // The saved portrait pivot is the one the crop view ended with, within one pixel.
        assertEquals(crop.getPhotoPivot().x, json.getJSONObject("portrait").getJSONObject("pivot").getDouble("x"), 1);
        ZipFile zip = new ZipFile(result.getData().getPath());
        Bitmap saved = android.graphics.BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("photo.jpg")));
        // The stored photo is the rotated one, 400 wide; a mask.png entry is written even when
        // nothing was erased.
        assertEquals(400, saved.getWidth());
        assertNotNull(zip.getEntry("mask.png"));
    }

    @Test
    public void newPhotoWhoseSkyIsErasedGetsItsHorizonFromTheMaskAndPropertiesAndIsSaved() throws Exception {
        SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", photo("field.jpg", 600, 400, Bitmap.CompressFormat.JPEG, 0));
        waitForScreen(a, CropFragment.class);
        waitForPhoto(a);
        shadowOf(a).clickMenuItem(R.id.forward);
        // next on the welcome screen leads to the eraser instead of saving.
        waitForScreen(a, NewPhotoWelcomeFragment.class).getView().findViewById(R.id.next).performClick();
        waitForScreen(a, ResizeFragment.class);
        // Three taps across the uniform blue sky, each a zero-length drag; together they must mask
        // all of it.
        for (float x : new float[]{1 / 6f, 1 / 2f, 5 / 6f}) dragOnPhoto(a, x, 1 / 6f, x, 1 / 6f); // taps on the sky
        assertSkyMasked(a.getPhoto().skyMaskBitmap);
        shadowOf(a).clickMenuItem(R.id.forward);
        final HorizonFragment horizon = waitForScreen(a, HorizonFragment.class);
        // Loader 1 works out the horizon; forward is pressed only after it is gone.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return horizon.getLoaderManager().getLoader(1) == null;
            }
        });
        shadowOf(a).clickMenuItem(R.id.forward);
        waitForScreen(a, LandscapePropertiesFragment.class);
        EditText name = (EditText) a.findViewById(R.id.landscape_name);
        assertTrue(name.isEnabled());
        // Forward with no name entered sets an error on the field instead of moving on.
        shadowOf(a).clickMenuItem(R.id.forward);
        assertNotNull(name.getError());
        name.setText("Field");
        ((EditText) a.findViewById(R.id.source)).setText("me");
        shadowOf(a).clickMenuItem(R.id.forward);
        waitForFinish(a);
        // The first hit the tracker sent carries landscape_made under &ea.
        assertEquals("landscape_made", SystemContext.getInstance().tracker.sent.get(0).get("&ea"));
        JSONObject json = descriptor(shadowOf(a).getResultIntent().getData().getPath());
        assertEquals("Field", json.getString("name"));
        assertEquals("me", json.getString("photoSource"));
        assertTrue(json.getBoolean("hasSky"));
        // The horizon comes from the mask's edge: 400 / 3 = 133, give or take 4 rows.
        assertEquals(400 / 3, json.getInt("horizonLevel"), 4);
        ZipFile zip = new ZipFile(shadowOf(a).getResultIntent().getData().getPath());
        assertSkyMasked(android.graphics.BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png"))));
    }

    /**
     * Every pixel of the sky (the top third, but the rows next to the land) is in the mask, none of the land.
     */
    static void assertSkyMasked(Bitmap mask) {
        // Rows within 3 of h / 3 are skipped: for h = 400, rows 130 to 136, where the edge may
        // fall either way.
        int h = mask.getHeight();
        for (int y = 0; y < h; y++) for (int x = 0; x < mask.getWidth(); x++) if (Math.abs(y - h / 3) > 3) assertEquals(y < h / 3, mask.getPixel(x, y) != 0);
    }

    @Test
    public void photoPickerGoesOutWithCode100AndItsResultOpensTheCropScreen() throws Exception {
        // action_open_any opens no file itself; it asks for one through a chooser.
        File png = photo("pick.png", 300, 200, Bitmap.CompressFormat.PNG, 0);
        ActivityController<SkyEraserActivity> c = Robolectric.buildActivity(SkyEraserActivity.class,
                new Intent("action_open_any").setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)).setup();
        SkyEraserActivity a = c.get();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The chooser goes out with request code 100, which the result below must match.
        assertEquals(100, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The result is delivered while the activity is stopped, then it restarts, as when
        // returning from another app.
        c.pause().stop();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        c.restart().resume();
        waitForScreen(a, CropFragment.class);
        waitForPhoto(a);
        // The crop screen shows the picked file, and its Uri is kept as the photo's source.
        assertEquals(Uri.fromFile(png), a.getPhoto().sourcePhotoUri);
    }

    @Test
    public void existingLandscapeOffersItsActionsOpensTheSavedValuesAndSavesAChange() throws Exception {
        LandscapeInfo saved = info("old", true, 300);
        OrientationInfo portrait = new OrientationInfo();
        // A saved portrait pivot and size, which the crop screen must restore.
        portrait.setPivot(new Point2(200, 150));
        portrait.setUndisclosedSize(new Size(300, 400));
        saved.setPortraitInfo(portrait);
        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", yla("old", saved, 600, 400, 100));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        // An existing landscape offers horizon, crop, erase and properties on its action list.
        for (String key : new String[]{"key_horizon", "key_crop", "key_erase", "key_props"}) assertNotNull(actions(a).findPreference(key));

        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_horizon"));
        waitForScreen(a, HorizonFragment.class);
        assertEquals(300, a.getPhoto().landscapeInfo.getHorizonLevel());
        // Back from an editing screen returns to the action list rather than closing.
        a.onBackPressed();
        waitForScreen(a, SelectActionFragment.class);

        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_crop"));
        waitForScreen(a, CropFragment.class);
        // The crop view places the photo after the screen is laid out, so the looper is drained
        // before reading the pivot.
        shadowOf(Looper.getMainLooper()).idle();
        PointF pivot = ((CropImageView) a.findViewById(R.id.editor_view)).getPhotoPivot();
        assertEquals(200, pivot.x, 0.5);
        assertEquals(150, pivot.y, 0.5);
        a.onBackPressed();
        waitForScreen(a, SelectActionFragment.class);

        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_props"));
        waitForScreen(a, LandscapePropertiesFragment.class);
        EditText name = (EditText) a.findViewById(R.id.landscape_name);
        assertEquals("old", name.getText().toString());
        name.setText("new");
        // Back from the properties screen saves the changed name and finishes.
        a.onBackPressed();
        waitForFinish(a);
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_has_changes", false));
        // The file follows the new name; the horizon and the pivot come back unchanged.
        assertTrue(result.getData().getPath().endsWith("/new.yla"));
        JSONObject json = descriptor(result.getData().getPath());
        assertEquals("new", json.getString("name"));
        assertEquals(300, json.getInt("horizonLevel"));
        assertEquals(200, json.getJSONObject("portrait").getJSONObject("pivot").getDouble("x"), 0.5);
    }

    static PreferenceFragmentCompat actions(SkyEraserActivity a) {
        // The preference list lives as a child fragment of the action screen, inside
        // preference_container.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.preference_container);
    }

    @Test
    public void restartsKeepTheActionListAndTheErasedSkyOfAnExistingLandscape() throws Exception {
        ActivityController<SkyEraserActivity> c = Robolectric.buildActivity(SkyEraserActivity.class, new Intent("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity",
                Uri.fromFile(yla("dune", info("dune", true, 300), 600, 400, 0))).setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)).setup();
        waitForScreen(c.get(), SelectActionFragment.class);
        waitForPhoto(c.get());
        actions(c.get()).onPreferenceTreeClick(actions(c.get()).findPreference("key_horizon"));
        waitForScreen(c.get(), HorizonFragment.class);
        // The activity is recreated on the horizon screen; back must still lead to an action list
        // that is built and shown.
        c.recreate();
        SkyEraserActivity a = c.get();
        a.onBackPressed();
        waitForScreen(a, SelectActionFragment.class);
        assertTrue(((android.view.ViewGroup) a.findViewById(R.id.preference_container)).getChildAt(0).isShown());
        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_erase"));
        waitForScreen(a, ResizeFragment.class);
        // Stroke, then a recreate before saving: the stroke must survive in the restored photo
        // data.
        dragOnPhoto(a, 0.1f, 1 / 6f, 0.9f, 1 / 6f);
        c.recreate();
        a = c.get();
        waitForScreen(a, ResizeFragment.class);
        // The recreated erase screen restores its state through the main looper, so it is drained
        // before forward.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.forward);
        waitForFinish(a);
        ZipFile zip = new ZipFile(shadowOf(a).getResultIntent().getData().getPath());
        Bitmap mask = android.graphics.BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
        // The stroke row is still masked in the saved file, so the mask was carried across the
        // restart.
        for (int x = mask.getWidth() / 10; x < mask.getWidth() * 9 / 10; x++) assertNotEquals(0, mask.getPixel(x, mask.getHeight() / 6));
    }

    @Test
    public void aRestartBeforeTheCropPhotoLoadsKeepsItsSavedPlacement() throws Exception {
        LandscapeInfo info = info("bay", false, 100);
        OrientationInfo portrait = new OrientationInfo();
        portrait.setPivot(new Point2(200, 150));
        portrait.setUndisclosedSize(new Size(300, 400));
        info.setPortraitInfo(portrait);
        // The archive is written from info before dirUrl is set, then dirUrl points the photo data
        // at that archive.
        info.setDirUrl(yla("bay", info, 600, 400, 0).getPath());
        ActivityController<SkyEraserActivity> c;
        // Holding the task queue keeps the crop photo from loading until after the recreate.
        CountDownLatch gate = holdTaskQueue();
        try {
            // setup and the recreate both happen before the photo loads; the finally block
            // releases the queue even if either throws, so later tests don't hang.
            c = Robolectric.buildActivity(SkyEraserActivity.class, SkyEraserActivity.createPhotoDataIntent(
                    Robolectric.buildActivity(Activity.class).get(), new PhotoData(info, null), new Bundle())).setup();
            c.recreate();
        } finally {
            gate.countDown();
        }
        waitForScreen(c.get(), CropFragment.class);
        final CropImageView crop = (CropImageView) c.get().findViewById(R.id.editor_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The pivot reaches the saved 200 only once the photo has loaded, so it is polled
                // rather than read at once.
                return Math.abs(crop.getPhotoPivot().x - 200) < 0.5;
            }
        });
        assertEquals(150, crop.getPhotoPivot().y, 0.5);
    }

    @Test
    public void propertiesScreenRefusesAnEmptyNameAndSavesTheEnteredOne() throws Exception {
        // ACTION_OPEN_PROPERTIES opens straight to the properties screen.
        SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES", yla("lake", info("lake", true, 200), 300, 200, 50));
        waitForScreen(a, LandscapePropertiesFragment.class);
        waitForPhoto(a);
        EditText name = (EditText) a.findViewById(R.id.landscape_name);
        assertEquals("lake", name.getText().toString());
        name.setText("");
        // Back with an empty name is refused: the activity stays open and the field shows an
        // error.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNotNull(name.getError());
        name.setText("Lake shore");
        ((EditText) a.findViewById(R.id.description)).setText(" Evening ");
        a.onBackPressed();
        waitForFinish(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String path = shadowOf(a).getResultIntent().getData().getPath();
        // The space in the name is kept in the file name.
        assertTrue(path.endsWith("/Lake shore.yla"));
        // The description is trimmed: " Evening " becomes "Evening".
        assertEquals("Evening", descriptor(path).getString("description"));
    }

    @Test
    public void photoDataIntentRoutesAtOnce() throws Exception {
        LandscapeInfo info = info("rock", false, 100);
        info.setDirUrl(yla("rock", info, 300, 200, 0).getPath());
        SkyEraserActivity a = start(SkyEraserActivity.createPhotoDataIntent(
                Robolectric.buildActivity(Activity.class).get(), new PhotoData(info, null), new Bundle()));
        // Checked right after start, before any waiting: a photo-data intent puts the crop screen
        // up at once.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container) instanceof CropFragment);
        waitForPhoto(a);
        // The bitmap may be sampled down; its height times sampleSize gives back the original 200.
        assertEquals(200, a.getPhoto().photoBitmap.getHeight() * a.getPhoto().sampleSize);
    }

    @Test
    public void horizonComesFromTheMaskAndTheDraggedLevelIsSaved() throws Exception {
        // Horizon -1 in the descriptor makes the horizon screen work the level out from the mask.
        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", yla("hill", info("hill", true, -1), 600, 400, 100));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_horizon"));
        final HorizonFragment horizon = waitForScreen(a, HorizonFragment.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return horizon.getLoaderManager().getLoader(1) == null;
            }
        });
        LandscapeInfo info = a.getPhoto().landscapeInfo;
        int sampleSize = a.getPhoto().sampleSize;
        // Mask rows 0 to 99 put the horizon at row 99, rounded down to a multiple of sampleSize:
        // with 2 it is 98.
        assertEquals(99 / sampleSize * sampleSize, info.getHorizonLevel());
        View view = horizon.getView().findViewById(R.id.horizon_image_view);
        // Dragging the line from mid-view to the bottom row sets the level to 400, the photo's
        // full height in original pixels.
        drag(view, 100, view.getHeight() / 2, 100, view.getHeight() - 1);
        assertEquals(400, info.getHorizonLevel());
        a.onBackPressed();
        waitForScreen(a, SelectActionFragment.class);
        // The first back returns to the list, the second saves the changed horizon and finishes.
        a.onBackPressed();
        waitForFinish(a);
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_has_changes", false));
        assertEquals(400, descriptor(result.getData().getPath()).getInt("horizonLevel"));
    }

    @Test
    public void horizonLevelZeroStartsInTheMiddleOfASampledPhoto() throws Exception {
        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", yla("vale", info("vale", true, 0), 800, 400, 100));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        actions(a).onPreferenceTreeClick(actions(a).findPreference("key_horizon"));
        waitForScreen(a, HorizonFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        // An 800 x 400 photo is loaded at sample size 2, so its bitmap is 400 x 200.
        assertEquals(2, a.getPhoto().sampleSize);
        // Level 0 is treated as unset and starts mid-height, reported in original pixels: 400 / 2
        // = 200.
        assertEquals(200, a.getPhoto().landscapeInfo.getHorizonLevel());
    }

    @Test
    public void trueParamsComeBackInTheResult() throws Exception {
        Bundle params = new Bundle();
        params.putBoolean("tutorial_seen", true);
        // Only params that are true come back; erase_seen is false and is dropped.
        params.putBoolean("erase_seen", false);
        Intent intent = new Intent("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", Uri.fromFile(yla("sea", info("sea", true, 100), 300, 200, 20)));
        SkyEraserActivity a = start(intent.putExtra("extra_params", params));
        waitForScreen(a, SelectActionFragment.class);
        // Back on the action list with nothing changed finishes at once.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Bundle back = shadowOf(a).getResultIntent().getBundleExtra("extra_params");
        assertEquals(Collections.singleton("tutorial_seen"), back.keySet());
        assertTrue(back.getBoolean("tutorial_seen"));
        // The default passed is true, so this passes only if the extra is present and false.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("extra_has_changes", true));
    }

    @Test
    public void unreadablePhotoShowsAnErrorAndLeavesAndAnUnknownActionCloses() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        FileOutputStream out = new FileOutputStream(broken);
        // Plain text saved as .jpg; with native graphics decoding it fails.
        out.write("not a photo".getBytes());
        out.close();
        SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", broken);
        waitForFinish(a);
        assertEquals("Can't open photo", ShadowToast.getTextOfLatestToast());
        // The error shows a toast and the activity finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // An action the editor doesn't know finishes during setup.
        assertTrue(start(new Intent("yo.skyeraser.activity.UNKNOWN")).isFinishing());
    }
}
