/*
 * Shared helpers for the editor tests: they write test photos and .yla archives into the app's
 * cache folders, start SkyEraserActivity through Robolectric, wait for work done off the main
 * thread, and feed views synthetic touch gestures. A typical test writes a file, starts the
 * activity on it, waits for a fragment type in the fragment container and for the photo to load,
 * acts through menu items, preferences or gestures, then waits for the activity to finish and
 * reads the saved archive with descriptor. Every wait drains the main looper before it checks, so
 * results that background threads post there are delivered first.
 */
package yo.lib.skyeraser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.tasks.PhotoProvider;
import yo.lib.skyeraser.tasks.TaskQueue;
import yo.lib.stage.landscape.LandscapeInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the editor tests share: photos and .yla files made on the spot, the activity started with
 * an intent, waiting for its background work. Real graphics, so a broken photo fails to decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTesting {

    /**
     * Goes to the app's internal cache folder, unlike yla, which uses the external one the editor
     * treats as its own.
     */
    static File photo(String name, int w, int h, Bitmap.CompressFormat format, int skyRows) throws Exception {
        return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), landscape(w, h, skyRows), format);
    }

    /**
     * A w x h photo: blue sky (the top third) over green land, the top skyRows fully transparent when > 0.
     */
    static Bitmap landscape(int w, int h, int skyRows) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Paints everything as land first, then overwrites the top h / 3 rows: for h = 400 that is
        // rows 0 to 132, and skyRows larger than 133 clears no more than those rows.
        b.eraseColor(Color.rgb(40, 160, 60));
        for (int y = 0; y < h / 3; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, y < skyRows ? 0 : Color.rgb(90, 160, 240));
        return b;
    }

    static File write(File file, Bitmap b, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Quality 90 affects only lossy formats; Android ignores it for PNG, so PNG photos decode
        // back pixel for pixel.
        b.compress(format, 90, out);
        out.close();
        return file;
    }

    /**
     * A .yla in the editor's cache folder (editable there): its descriptor, a w x h landscape photo and a
     * mask erasing the top maskRows rows.
     */
    static File yla(String name, LandscapeInfo info, int w, int h, int maskRows) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "landscapes/" + name + ".yla");
        file.getParentFile().mkdirs();
        // The mask starts fully transparent; only the top maskRows rows get a non-zero colour,
        // which is how the tests tell masked pixels from the rest.
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < maskRows; y++) for (int x = 0; x < w; x++) mask.setPixel(x, y, Color.RED);
        // The photo has no transparent rows (skyRows 0); the sky exists only in the mask.
        return yo.TestAssets.yla(file, info, landscape(w, h, 0), mask);
    }

    /**
     * The entry names photo.jpg and mask.png set here are the names the tests look up in saved
     * archives.
     */
    static LandscapeInfo info(String name, boolean sky, int horizon) {
        LandscapeInfo info = new LandscapeInfo();
        info.setId("id." + name);
        info.setType("picture");
        info.setName(name);
        info.setHasSky(sky);
        info.setHorizonLevel(horizon);
        info.setPhotoPath("photo.jpg");
        info.setMaskPath("mask.png");
        return info;
    }

    static JSONObject descriptor(String ylaPath) throws Exception {
        ZipFile zip = new ZipFile(ylaPath);
        // landscape.ywlj is the descriptor entry; all of it is read before closing, since closing
        // the ZipFile also closes this stream.
        InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        zip.close();
        return new JSONObject(text.toString("UTF-8"));
    }

    static SkyEraserActivity start(Intent intent) {
        // setClass points the intent at the editor whatever its action, so tests can pass any
        // action string, including unknown ones.
        intent.setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
        // setup runs create, start and resume, so the activity is on screen when it is returned.
        return Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
    }

    static SkyEraserActivity start(String action, File data) {
        return start(new Intent(action, Uri.fromFile(data)));
    }

    /**
     * Runs the main looper until the condition holds (the photo loads and saves on other threads).
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline turns a condition that never holds into a "timed out" failure
        // instead of a hung test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Draining the main looper first delivers whatever background threads posted, so the
            // condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives worker threads time to make progress between checks.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForScreen(final SkyEraserActivity a, final Class<T> type) throws Exception {
        // Fragment transactions run on the main looper, so the container is polled until it holds
        // the wanted type; the unchecked cast below relies on that isInstance check.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container));
            }
        });
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    /**
     * Holds TaskQueue's one worker, so the photo and preview loads queued after wait, until the
     * latch is counted down.
     */
    public static CountDownLatch holdTaskQueue() {
        // The caller must count the latch down, or every task queued behind this one stays blocked
        // and later waits time out; SkyEraserJobsTest releases it in a finally block.
        final CountDownLatch gate = new CountDownLatch(1);
        TaskQueue.processPhoto(new PhotoProvider() {
            public PhotoImporter getEngine() {
                try {
                    // The blocking happens in getEngine; an interrupt lets it through early, the
                    // same as a count down.
                    gate.await();
                } catch (InterruptedException e) {
                }
                // A null engine and photo and an empty setLoadedPhoto mean this task leaves no
                // state behind once released.
                return null;
            }
            public PhotoData getPhoto() {
                return null;
            }
            public void setLoadedPhoto(PhotoData photoData) {
            }
        }, new android.os.Handler(Looper.getMainLooper()));
        return gate;
    }

    static void waitForPhoto(final SkyEraserActivity a) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // All three checks are needed: the photo object can exist before its bitmap and
                // bytes are filled in.
                return a.getPhoto() != null && a.getPhoto().photoBitmap != null && a.getPhoto().photoBytes != null;
            }
        });
    }

    static void waitForFinish(final SkyEraserActivity a) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isFinishing turns true once the activity has called finish, which is how a save
                // or a cancel ends.
                return a.isFinishing();
            }
        });
    }

    /**
     * One finger: down at (x0,y0), moved to (x1,y1), up.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All four events share the down time t and are 10 ms apart; the midpoint move makes the
        // view see the motion in two steps, not one jump.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * On the erase screen, a drag between two points of the photo given as fractions of its size (a
     * tap when they are the same); the photo is fitted in the view, centred.
     */
    static void dragOnPhoto(SkyEraserActivity a, float fx0, float fy0, float fx1, float fy1) {
        View v = a.findViewById(R.id.erase_view);
        Bitmap photo = a.getPhoto().photoBitmap;
        // Fit scale: for a 1080 x 1500 view and a 600 x 400 photo, s = min(1.8, 3.75) = 1.8,
        // giving 1080 x 720 drawn at left 0, top 390, so fy = 1/6 lands at 390 + 120 = 510.
        float s = Math.min((float) v.getWidth() / photo.getWidth(), (float) v.getHeight() / photo.getHeight());
        float w = photo.getWidth() * s, h = photo.getHeight() * s, left = (v.getWidth() - w) / 2, top = (v.getHeight() - h) / 2;
        drag(v, left + fx0 * w, top + fy0 * h, left + fx1 * w, top + fy1 * h);
    }

    /**
     * Two fingers on a horizontal line through (cx,cy), spread from span0 to span1 apart.
     */
    static void pinch(View v, float cx, float cy, float span0, float span1) {
        long t = SystemClock.uptimeMillis();
        // Finger 0 goes down alone first; finger 1 joins in the loop's first event.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - span0 / 2, cy, 0));
        for (int i = 0; i <= 4; i++) {
            // The span moves in four equal steps: 200 to 400 gives 200, 250, 300, 350, 400.
            float s = span0 + (span1 - span0) * i / 4;
            // The pointer index shifted into the action says which pointer went down, here index
            // 1, the second finger.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(twoFingers(t, t + 10 * (i + 1), action, cx - s / 2, cx + s / 2, cy));
        }
        // Finger 1 lifts first, again named by its index in the action, then finger 0 ends the
        // gesture with a plain ACTION_UP.
        v.dispatchTouchEvent(twoFingers(t, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span1 / 2, cx + span1 / 2, cy));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, cx - span1 / 2, cy, 0));
    }

    private static MotionEvent twoFingers(long down, long time, int action, float x0, float x1, float y) {
        // Pointer ids 0 and 1 match the indices used in the actions; both fingers share y, so only
        // their x distance changes.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come meta state, button state, x and y precision, device id, edge
        // flags, source and flags, all left at neutral values.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
