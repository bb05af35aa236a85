package yo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data for code that reads assets: Robolectric's AssetManager reads them from the build's
 * resources.ap_; addAssetPath (a hidden framework call) adds a zip holding assets/... to the
 * application's AssetManager, which SystemContext.getAssets() hands out.
 */
public class TestAssets {
    /** Pairs of asset path and text. */
    public static void add(String... pathAndText) throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < pathAndText.length; i += 2) {
            out.putNextEntry(new ZipEntry("assets/" + pathAndText[i]));
            out.write(pathAndText[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
    }

    /** A landscape file as LandscapeSaveTask writes it: landscape.ywlj, photo.jpg, mask.png. */
    public static java.io.File yla(java.io.File file, yo.lib.stage.landscape.LandscapeInfo info, android.graphics.Bitmap photo,
                                   android.graphics.Bitmap mask) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("landscape.ywlj"));
        info.saveJson(zip);
        zip.putNextEntry(new ZipEntry("photo.jpg"));
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, zip);
        zip.putNextEntry(new ZipEntry("mask.png"));
        mask.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, zip);
        zip.close();
        return file;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
