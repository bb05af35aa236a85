/*
 * Robolectric tests drive SkyEraserActivity through its open intents and check the rules behind
 * loading and saving. A landscape folder opens from its descriptor, and its PhotoData survives a
 * Parcel. A file's extension and a PNG's transparency decide how a new photo starts, and a camera
 * shot from the chooser becomes a landscape. A failed save can be retried, and TaskQueue's bitmap
 * saves and loads release their files. Each step waits through the inherited helpers for the
 * expected screen, photo or toast before it asserts.
 */
package yo.lib.skyeraser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.Spanned;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.display.Point2;
import yo.lib.AppPaths;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.tasks.TaskQueue;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.NewPhotoWelcomeFragment;
import yo.lib.skyeraser.ui.fragment.SelectActionFragment;
import yo.lib.skyeraser.ui.view.LinkableTextView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SkyEraserRulesTest extends EditorTesting {

    @Test
    public void folderLandscapeLoadsFromItsDescriptorWhichSurvivesAParcel() throws Exception {
        // The folder holds the descriptor plus a photo and a mask of the same 300×200 size, so the
        // mask width checked below is 300.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meadow");
        dir.mkdirs();
        LandscapeInfo info = info("meadow", true, 120);
        LandscapeInfo.OrientationInfo portrait = new LandscapeInfo.OrientationInfo();
        portrait.setPivot(new Point2(50, 60));
        info.setPortraitInfo(portrait);
        FileOutputStream out = new FileOutputStream(new File(dir, "landscape.ywlj"));
        info.saveJson(out);
        out.close();
        write(new File(dir, "photo.jpg"), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
        write(new File(dir, "mask.png"), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);

        // A descriptor in a folder that already has a photo and a mask opens on
        // SelectActionFragment, not on the crop screen that new photos get.
        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", new File(dir, "landscape.ywlj"));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        assertEquals(dir.getPath(), a.getPhoto().landscapeInfo.getDirUrl());
        assertEquals(300, a.getPhoto().skyMaskBitmap.getWidth());

        Parcel parcel = Parcel.obtain();
        a.getPhoto().writeToParcel(parcel, 0);
        // Rewinding to 0 is required so that createFromParcel reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        LandscapeInfo restored = PhotoData.CREATOR.createFromParcel(parcel).landscapeInfo;
        // Unparceling must return the very instance registered as id.meadow, with its mask URL,
        // horizon 120 and portrait pivot (50, 60) intact.
        assertSame(restored, LandscapeInfoCollection.geti().get("id.meadow"));
        assertEquals(dir.getPath() + "/mask.png", restored.getMaskUrl());
        assertEquals(120, restored.getHorizonLevel());
        assertEquals(portrait, restored.getPortraitInfo());
    }

    @Test
    public void newPhotosAreKnownByJpegExtensionAndAPngsTransparencyIsItsSky() throws Exception {
        // The open-landscape action given a .jpeg file still reaches CropFragment with a source
        // photo URI, so the extension marks it as a new photo.
        SkyEraserActivity jpeg = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", photo("dunes.jpeg", 300, 200, Bitmap.CompressFormat.JPEG, 0));
        waitForScreen(jpeg, CropFragment.class);
        assertTrue(jpeg.getPhoto().hasSourcePhotoUri());

        SkyEraserActivity png = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", photo("coast.png", 1280, 800, Bitmap.CompressFormat.PNG, 100));
        waitForPhoto(png);
        PhotoData photo = png.getPhoto();
        assertTrue(photo.sampleSize > 1);
        // At 1280×800 the photo is downsampled, so the horizon may miss 100 by up to sampleSize
        // rows.
        assertEquals(100, photo.landscapeInfo.getHorizonLevel(), photo.sampleSize);
        // Red marks sky in the mask: the top row is sky and the bottom row is not.
        assertEquals(Color.RED, photo.skyMaskBitmap.getPixel(10, 0));
        assertEquals(0, photo.skyMaskBitmap.getPixel(10, photo.skyMaskBitmap.getHeight() - 1));
    }

    @Test
    public void cameraShotFromThePickerBecomesANewLandscape() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        // With a camera registered for ACTION_IMAGE_CAPTURE, the chooser started on setup carries
        // a capture intent in EXTRA_INITIAL_INTENTS.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<SkyEraserActivity> c = Robolectric.buildActivity(SkyEraserActivity.class,
                new Intent("action_open_any").setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)).setup();
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        Intent shoot = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a JPEG to the capture intent's EXTRA_OUTPUT plays the camera's part.
        write(new File(output.getPath()), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
        // The activity stops before the result and restarts after it, as when the camera app
        // covers it. The result has no data Intent, so the photo can only come from the output
        // file.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
        c.restart().resume();
        waitForScreen(c.get(), CropFragment.class);
        waitForPhoto(c.get());
        assertNotNull(c.get().getPhoto().landscapeInfo);
        c.saveInstanceState(new Bundle());
    }

    /**
     * A save that failed (a file where the landscapes folder goes) works when tried again.
     */
    @Test
    public void aSaveThatFailedWorksWhenTriedAgain() throws Exception {
        // A plain file where the landscapes folder goes makes the first save fail.
        File folder = new File(Environment.getExternalStorageDirectory(), AppPaths.landscapeFolder);
        folder.getParentFile().mkdirs();
        new FileOutputStream(folder).close();
        final SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", photo("pond.jpg", 300, 200, Bitmap.CompressFormat.JPEG, 0));
        waitForScreen(a, CropFragment.class);
        waitForPhoto(a);
        shadowOf(a).clickMenuItem(R.id.forward);
        LinkableTextView link = (LinkableTextView) waitForScreen(a, NewPhotoWelcomeFragment.class).getView().findViewById(R.id.link);
        for (int i = 1; i <= 2; i++) {
            // The count is taken before the click, so the wait ends on this attempt's single new
            // toast.
            final int toasts = ShadowToast.shownToastCount() + 1;
            ((Spanned) link.getText()).getSpans(0, link.length(), LinkableTextView.LinkSpan.class)[0].onClick(link);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.shownToastCount() == toasts;
                }
            });
            // The first pass fails and the activity stays open; the second pass, with the blocking
            // file gone, saves and finishes.
            assertEquals(i == 2, a.isFinishing());
            // On the second pass the folder is a non-empty directory, which File.delete leaves in
            // place, so the saved file survives for the check below.
            folder.delete();
        }
        assertTrue(new File(shadowOf(a).getResultIntent().getData().getPath()).isFile());
    }

    /**
     * The task queue's saves and loads leave no file open.
     */
    @Test
    public void taskQueueClosesTheFilesItWritesAndReads() throws Exception {
        final List<Object> loaded = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                loaded.add(m.obj);
            }
        };
        // The entries in /proc/self/fd count the open file descriptors.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "fd" + i);
            TaskQueue.loadBitmap(RuntimeEnvironment.getApplication(), "fd" + i, handler); // from the cache
            TaskQueue.loadBitmap(RuntimeEnvironment.getApplication(), "fd" + i, handler); // from the file
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded.size() == 20;
            }
        });
        assertFalse(loaded.contains(null));
        // Sixty calls may leave fewer than ten extra descriptors; one leaked stream per save alone
        // would add twenty.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
