/*
 * Exercises the sky-erasing step: ColorKiller's two erase entry points on a loaded photo, how the
 * composite threshold and a picked colour set how far a flood from the horizon reaches, and the
 * brush on an existing landscape saved back to its .yla. The first two tests load a generated dusk
 * photo through the activity, so the bitmap has the form the editor uses, then run ColorKiller
 * directly with that bitmap as both source and result. In the result bitmap a non-zero pixel marks
 * an erased one, which is what the pixel counts below measure. The last test drives the activity
 * through its screens with the helpers from EditorTesting and SkyEraserJobsTest.
 */
package yo.lib.skyeraser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.ui.fragment.ResizeFragment;
import yo.lib.skyeraser.ui.fragment.SelectActionFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The erase-sky screen's jobs (issue 5); the new photo's erase → horizon → properties → save is
 * SkyEraserJobsTest's.
 */
public class EraseSkyJobsTest extends EditorTesting {

    /**
     * The loaded 300 x 300 photo of a sky whose brightness grows from 0.4 at the top to 1 at the
     * horizon (a third down), over green land.
     */
    private static Bitmap loadedPhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 160, 60));
        // Hue 220, saturation 0.6, brightness 0.4 + 0.6 * y / 99: row 0 is 0.4, row 49 about 0.70,
        // row 99 exactly 1; rows 100 to 299 stay green.
        for (int y = 0; y < 100; y++) for (int x = 0; x < 300; x++) b.setPixel(x, y, Color.HSVToColor(new float[]{220, 0.6f, 0.4f + 0.6f * y / 99}));
        // Written as PNG so the gradient decodes without JPEG loss; opening it as a new photo
        // makes the editor load it.
        SkyEraserActivity a = start("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dusk.png"), b, Bitmap.CompressFormat.PNG));
        waitForPhoto(a);
        return a.getPhoto().photoBitmap;
    }

    private static int[] pixels(Bitmap b) {
        // Row-major copy of every pixel, so two bitmaps compare with one array check.
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void javaTwinErasesTheSameRegionAsTheNativeLibrary() throws Exception {
        Bitmap photo = loadedPhoto();
        int w = photo.getWidth(), h = photo.getHeight();
        Bitmap keepLeft = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Non-zero mask colour over the left third, x below 100 for w = 300.
        for (int y = 0; y < h; y++) for (int x = 0; x < w / 3; x++) keepLeft.setPixel(x, y, Color.RED);
        ColorKiller killer = new ColorKiller(w / 3);
        killer.setSourceBitmap(photo);
        killer.setResultBitmap(photo);
        // The seed sits mid-width on the last sky row, where brightness is highest.
        Point seed = new Point(w / 2, h / 3 - 1);
        int last = -1;
        // Round 0 runs with defaults, round 1 adds a picked colour, round 2 adds the mask; each
        // round must erase over 500 pixels and a different count than the round before, so each
        // setting changes the outcome.
        for (int i = 0; i < 3; i++) {
            if (i == 1) killer.setPickedColor(photo.getPixel(seed.x, seed.y));
            if (i == 2) killer.setMaskBitmap(keepLeft);
            assertTrue(killer.eraseAt(seed.x, seed.y));
            int[] erased = pixels(killer.getResultBitmap());
            // eraseAtPoint must produce exactly the result eraseAt just gave from the same seed.
            killer.eraseAtPoint(seed);
            assertArrayEquals(erased, pixels(killer.getResultBitmap()));
            int count = 0;
            for (int p = 0; p < erased.length; p++) if (erased[p] != 0) count++;
            assertTrue(count > 500 && count != last);
            last = count;
        }
        // After the masked round, a sky pixel just inside the masked third is not erased and one
        // just outside it is.
        assertEquals(0, killer.getResultBitmap().getPixel(w / 3 - 1, h / 4));
        assertNotEquals(0, killer.getResultBitmap().getPixel(w / 3 + 1, h / 4));
    }

    /**
     * From the horizon the composite threshold c erases where 255 * (1 - brightness) < c * 1.275, a
     * picked colour its box (brightness within 0.2), until a new composite threshold drops it.
     */
    @Test
    public void compositeThresholdAndPickedColorSetHowFarTheErasingReaches() throws Exception {
        Bitmap photo = loadedPhoto();
        int sky = photo.getHeight() / 3;
        ColorKiller killer = new ColorKiller(1000);
        killer.setSourceBitmap(photo);
        killer.setResultBitmap(photo);
        // Threshold 20 gives 20 * 1.275 = 25.5, so erasing needs brightness above 0.9, which
        // starts near row 83: rows 83 to 99 are about 17, close to 100 / 6.
        killer.setCompositeThreshold(20);
        assertEquals(sky / 6, erasedRows(killer, sky), 3);
        // Threshold 100 gives 127.5, so brightness above 0.5, from about row 17: 83 rows, close to
        // 100 * 5 / 6.
        killer.setCompositeThreshold(100);
        assertEquals(sky * 5 / 6, erasedRows(killer, sky), 3);
        // The picked colour from row 99 has brightness 1; its box keeps 0.8 and up, from about row
        // 66, giving 34 rows, close to 100 / 3.
        killer.setPickedColor(photo.getPixel(0, sky - 1));
        assertEquals(sky / 3, erasedRows(killer, sky), 3);
        // Setting the threshold again, even to the same 100, drops the picked colour and the reach
        // goes back to 83 rows.
        killer.setCompositeThreshold(100);
        assertEquals(sky * 5 / 6, erasedRows(killer, sky), 3);
    }

    private static int erasedRows(ColorKiller killer, int sky) {
        // Seeds at column 10 on the last sky row and counts erased pixels down that column over
        // the whole height.
        killer.eraseAt(10, sky - 1);
        int rows = 0;
        for (int y = 0; y < killer.getResultBitmap().getHeight(); y++) if (killer.getResultBitmap().getPixel(10, y) != 0) rows++;
        return rows;
    }

    @Test
    public void existingLandscapeErasedWithTheBrushIsSavedBack() throws Exception {
        // A 600 x 400 landscape that already has a sky and horizon 300 but an empty mask.
        SkyEraserActivity a = start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", yla("cliff", info("cliff", true, 300), 600, 400, 0));
        waitForScreen(a, SelectActionFragment.class);
        waitForPhoto(a);
        // key_erase on the action list opens ResizeFragment, the erase screen.
        SkyEraserJobsTest.actions(a).onPreferenceTreeClick(SkyEraserJobsTest.actions(a).findPreference("key_erase"));
        waitForScreen(a, ResizeFragment.class);
        // A horizontal stroke from 10% to 90% of the width, a sixth of the way down.
        dragOnPhoto(a, 0.1f, 1 / 6f, 0.9f, 1 / 6f);
        shadowOf(a).clickMenuItem(R.id.forward);
        waitForFinish(a);
        Intent result = shadowOf(a).getResultIntent();
        // The brush stroke counts as a change, so forward saves back into cliff.yla.
        assertTrue(result.getBooleanExtra("extra_has_changes", false));
        assertTrue(result.getData().getPath().endsWith("/cliff.yla"));
        ZipFile zip = new ZipFile(result.getData().getPath());
        Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
        int w = mask.getWidth(), h = mask.getHeight();
        // Every pixel along the stroke is masked.
        for (int x = w / 10; x < w * 9 / 10; x++) assertNotEquals(0, mask.getPixel(x, h / 6));
        // The top row and the middle stay unmasked: the brush marks only where it passed, with no
        // flood over the sky.
        assertEquals(0, mask.getPixel(w / 2, 0));
        assertEquals(0, mask.getPixel(w / 2, h / 2));
        // Erasing leaves the stored horizon level as it was.
        assertEquals(300, descriptor(result.getData().getPath()).getInt("horizonLevel"));
    }
}
