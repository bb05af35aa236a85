package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.TestAssets;
import yo.lib.AppPaths;
import yo.lib.R;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.system.gallery.LazyImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6's organizer, picture importer and gallery jobs, on landscapes and pictures made here.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerJobsTest {
    static final File LANDSCAPES = new File(Environment.getExternalStorageDirectory(), AppPaths.landscapeFolder);

    /** A photo: blue sky over green land. */
    static Bitmap photo(int w, int h) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(photo).drawRect(0, 0, w, h / 2, paint);
        return photo;
    }

    /** A .yla as LandscapeSaveTask writes it: landscape.ywlj, photo.jpg, mask.png (red on the sky). */
    static File yla(String name) throws Exception {
        LANDSCAPES.mkdirs();
        LandscapeInfo info = new LandscapeInfo();
        info.setId(name);
        info.setName(name);
        info.setType("picture");
        info.setPhotoPath("photo.jpg");
        info.setMaskPath("mask.png");
        File file = new File(LANDSCAPES, name + ".yla");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("landscape.ywlj"));
        info.saveJson(zip);
        zip.putNextEntry(new ZipEntry("photo.jpg"));
        photo(200, 100).compress(Bitmap.CompressFormat.JPEG, 90, zip);
        zip.putNextEntry(new ZipEntry("mask.png"));
        Bitmap mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(mask).drawRect(0, 0, 200, 50, paint);
        mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
        zip.close();
        return file;
    }

    @Test
    public void galleryListsTheLandscapesWithThumbnailsAndReturnsThePick() throws Exception {
        yla("park");
        yla("beach");
        new File(LANDSCAPES, "notes.txt").createNewFile();
        Activity gallery = Robolectric.buildActivity(LandscapeGallery.class, new Intent()).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.landscape_gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2 && thumb(grid, 1) != null;
            }
        });
        Bitmap thumb = thumb(grid, 1);
        assertNotNull(thumb);
        // park: its sky is the photo's blue under the mask's red, its land the photo's green
        int sky = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 5);
        int land = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 4 / 5);
        assertTrue(Color.red(sky) > 150 && Color.blue(sky) > 30 && Color.green(sky) < 60);
        assertTrue(Color.green(land) > 200 && Color.red(land) < 60);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        android.net.Uri uri = shadowOf(gallery).getResultIntent().getData();
        assertEquals("yowindow", uri.getScheme());
        assertEquals(new File(LANDSCAPES, "park.yla").getPath(), uri.getPath());
        assertTrue(gallery.isFinishing());
    }

    static Bitmap thumb(GridView grid, int i) {
        LazyImageView view = (LazyImageView) grid.getChildAt(i).findViewById(R.id.landscape_gallery_thumb);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
