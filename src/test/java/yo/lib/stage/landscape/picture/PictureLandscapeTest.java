/*
 * Builds a picture-type landscape archive in a temporary folder from a drawn photo and sky mask,
 * loads it through LandscapeLoadTask onto a YoStage, and checks what the stage shows. Each test
 * calls load() first, because load() fills the shared momentModel and landscape fields that book()
 * and every assertion read. The first test checks decoded pixels, the land hit alpha and that the
 * book's light follows the moment's hour. The second moves the date into another season and checks
 * that the same display child stays in place.
 */
package yo.lib.stage.landscape.picture;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.color.VectorUtil;
import rs.lib.display.Container;
import rs.lib.display.DisplayContainer;
import rs.lib.display.Image;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureLandscapeTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Both fields are set only by load(), so they are null until a test calls it.
     */
    MomentModel momentModel;
    PictureLandscape landscape;

    /** A .yla as the sky eraser saves it: 1000x600 photo, sky above row 200, mask red on the sky. */
    void load() throws Exception {
        // The photo is green, with a blue band over rows 0 to 199, and the mask is red over that
        // same band, so rows below 200 are land.
        Bitmap photo = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Bitmap mask = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(photo).drawRect(0, 0, 1000, 200, paint);
        paint.setColor(Color.RED);
        new Canvas(mask).drawRect(0, 0, 1000, 200, paint);
        LandscapeInfo info = new LandscapeInfo();
        info.setType("picture");
        info.setHasSky(true);
        info.setPhotoPath("photo.jpg");
        info.setMaskPath("mask.png");
        File yla = yo.TestAssets.yla(new File(dir.getRoot(), "park.yla"), info, photo, mask);
        // The archive is reopened and its landscape.ywlj entry parsed again, so the task gets the
        // info as it was written to the file rather than the object built above.
        ZipFile z = new ZipFile(yla);
        info = LandscapeInfo.loadJson(yla.getPath(), z.getInputStream(z.getEntry("landscape.ywlj")));

        momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"), "test");
        YoStage stage = new YoStage(momentModel, new Container(null, "test"), null);
        LandscapeLoadTask task = new LandscapeLoadTask(stage, info);
        task.start();
        // The assertion right after start() relies on the task having finished by the time start()
        // returns.
        assertTrue(task.isSuccess());
        landscape = (PictureLandscape) task.landscape;
        // The landscape is selected on the stage before any test reads the light or the land
        // container.
        stage.selectLandscape(landscape);
    }

    DisplayContainer book() {
        // Tests reach the photo Image as the first child of this container's first child.
        return (DisplayContainer) landscape.getLand().getContentContainer().getChildAt(0);
    }

    @Test
    public void aYlaShowsItsPhotoWithTheSkyErasedHitsItsLandAndTakesTheLight() throws Exception {
        load();
        Image image = (Image) ((DisplayContainer) book().getChildAt(0)).getChildAt(0);
        // 1000 px wide on a 470 px display: decoded at half size, drawn at full size
        assertEquals(500, image.pixelSource.getWidth());
        assertEquals(1000, image.getWidth(), 0);
        // The pixel source is half size, so (250, 250) here is (500, 500) in the photo, below row
        // 200: opaque land. (250, 20) is row 40, in the erased sky.
        int land = image.pixelSource.readPixel(250, 250);
        assertEquals(255, Color.alpha(land));
        assertTrue(Color.green(land) > 200 && Color.blue(land) < 50);
        assertEquals(0, Color.alpha(image.pixelSource.readPixel(250, 20)));

        // Unlike readPixel, these coordinates are in full photo size: (500, 500) is land and (500,
        // 40) is sky.
        assertEquals(1f, landscape.doGetLandPointAlpha(500, 500), 0.01f);
        assertEquals(0f, landscape.doGetLandPointAlpha(500, 40), 0f);

        // At hour 0 the book's light must equal the ambient light colour turned into a vector. At
        // hour 12 its first component must be larger.
        momentModel.moment.setLocalRealHour(0);
        momentModel.moment.apply();
        float[] ambient = VectorUtil.create();
        VectorUtil.setFromColor(ambient, landscape.getStageModel().light.getAmbientLightColor());
        assertArrayEquals(ambient, book().light, 0);
        momentModel.moment.setLocalRealHour(12);
        momentModel.moment.apply();
        assertTrue(book().light[0] > ambient[0]);
    }

    @Test
    public void aSeasonChangeKeepsThePhotoAllSeasonsShare() throws Exception {
        load();
        DisplayContainer tree = (DisplayContainer) book().getChildAt(0);
        String season = momentModel.day.getSeasonId();
        // 182 days of 86400000 ms each moves the moment about half a year ahead, far enough that
        // the season id changes.
        momentModel.moment.setLocalTime(new java.util.Date(momentModel.moment.getLocalTimeMs() + 182 * 86400000L));
        momentModel.moment.apply();
        assertNotEquals(season, momentModel.day.getSeasonId());
        assertSame(tree, book().getChildAt(0));
    }
}
