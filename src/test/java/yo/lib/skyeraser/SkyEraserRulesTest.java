package yo.lib.skyeraser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import rs.lib.geom.Point2;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.SelectActionFragment;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SkyEraserRulesTest extends EditorTesting {

    @Test
    public void folderLandscapeLoadsFromItsDescriptorWhichSurvivesAParcel() throws Exception {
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

        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", new File(dir, "landscape.ywlj"));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        assertEquals(dir.getPath(), a.getPhoto().landscapeInfo.getDirUrl());
        assertEquals(300, a.getPhoto().sourceBitmap.getWidth());

        Parcel parcel = Parcel.obtain();
        a.getPhoto().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LandscapeInfo restored = PhotoData.CREATOR.createFromParcel(parcel).landscapeInfo;
        assertSame(restored, LandscapeInfoCollection.geti().get("id.meadow"));
        assertEquals(dir.getPath() + "/mask.png", restored.getMaskUrl());
        assertEquals(120, restored.getHorizonLevel());
        assertEquals(portrait, restored.getPortraitInfo());
    }

    @Test
    public void newPhotosAreKnownByJpegExtensionAndAPngsTransparencyIsItsSky() throws Exception {
        SkyEraserActivity jpeg = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", photo("dunes.jpeg", 300, 200, Bitmap.CompressFormat.JPEG, 0));
        waitForScreen(jpeg, CropFragment.class);
        assertTrue(jpeg.getPhoto().hasSourcePhotoUri());

        SkyEraserActivity png = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", photo("coast.png", 1280, 800, Bitmap.CompressFormat.PNG, 100));
        waitForPhoto(png);
        PhotoData photo = png.getPhoto();
        assertTrue(photo.sampleSize > 1);
        assertEquals(100, photo.landscapeInfo.getHorizonLevel(), photo.sampleSize);
        assertEquals(Color.RED, photo.sourceBitmap.getPixel(10, 0));
        assertEquals(0, photo.sourceBitmap.getPixel(10, photo.sourceBitmap.getHeight() - 1));
    }

    @Test
    public void cameraShotFromThePickerBecomesANewLandscape() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<SkyEraserActivity> c = Robolectric.buildActivity(SkyEraserActivity.class,
                new Intent("action_open_any").setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)).setup();
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        Intent shoot = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
        c.pause().stop();
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
        c.restart().resume();
        waitForScreen(c.get(), CropFragment.class);
        waitForPhoto(c.get());
        assertNotNull(c.get().getPhoto().landscapeInfo);
        c.saveInstanceState(new Bundle());
    }
}
