/*
 * Tests PreviewActivity's drag-to-hour control: horizontal drags across the container set a local
 * hour, which drives both the YoStage's light and the preview's LightingColorFilter tint. start()
 * launches the activity and waits until the preview is shown and tinted, or until the activity is
 * finishing. waitForHour checks the hour and the tint together against the stage, which it reaches
 * by reflection. The tests cover the drag mapping, wrapping below midnight and carrying the hour
 * to the next start, drags before the preview loads, a ready call from another thread, and a
 * missing preview file.
 */
package yo.lib.skyeraser.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import yo.TestAssets;
import yo.lib.R;
import yo.lib.skyeraser.EditorTesting;
import yo.lib.skyeraser.tasks.TaskQueue;
import yo.lib.stage.YoStage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6's preview job: PreviewActivity started by its intent on a "preview" bitmap saved
 * through TaskQueue; the stage runs on the GL view's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    PreviewActivity activity;
    ActivityController<PreviewActivity> controller;

    PreviewActivity start() throws Exception {
        controller = Robolectric.buildActivity(PreviewActivity.class,
                PreviewActivity.createIntent(RuntimeEnvironment.getApplication(), 40, "/landscapes/park.yla")).setup();
        activity = controller.get();
        waitForPreview();
        return activity;
    }

    void waitForPreview() throws Exception {
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Finishing also ends the wait, so the missing-file test does not hang; otherwise
                // a color filter shows the preview is loaded and tinted.
                return activity.isFinishing() || preview() != null && preview().getColorFilter() != null;
            }
        });
    }

    ImageView preview() {
        return (ImageView) activity.findViewById(R.id.preview_view);
    }

    /** Drags across the preview by dx pixels. */
    void drag(float dx) throws Exception {
        View container = activity.findViewById(R.id.container);
        long t = SystemClock.uptimeMillis();
        // Down at x=100, moves to half and then full dx 10 ms apart, then up, all at y=300; a
        // negative dx drags left.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 300, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100 + dx, 300, 0));
    }

    int tint() {
        return ((LightingColorFilter) preview().getColorFilter()).getColorMultiply();
    }

    YoStage stage() throws Exception {
        // stage is a private field declared on EraserActivity and read from this PreviewActivity.
        java.lang.reflect.Field f = EraserActivity.class.getDeclaredField("stage");
        f.setAccessible(true);
        return (YoStage) f.get(activity);
    }

    void waitForHour(final float hour) throws Exception {
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Requiring the tint to match the stage's ambient light, as well as the hour,
                // makes sure the view has caught up with the stage.
                return Math.abs(activity.getLocalHour() - hour) < 0.01f
                        && tint() == stage().getStageModel().light.getAmbientLightColor();
            }
        });
        assertEquals(hour, activity.getLocalHour(), 0.01f);
    }

    @Test
    public void showsThePreviewAndADragSetsTheStageHourAndTint() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), bitmap, "preview");
        start();
        assertFalse(activity.isFinishing());
        // The very bitmap object that was saved is shown, not a decoded copy.
        assertSame(bitmap, ((android.graphics.drawable.BitmapDrawable) preview().getDrawable()).getBitmap());
        assertEquals("Preview", activity.getSupportActionBar().getTitle());
        // 240 px span 12 hours: 20 px an hour; from hour 0, 60 px to the right is 3 a.m.
        drag(60);
        waitForHour(3);
        int night = tint();
        // 180 px more is 9 hours: 3 + 9 = 12, noon, whose tint is white.
        drag(180);
        waitForHour(12);
        assertEquals(Color.WHITE, tint());
        assertNotEquals(night, tint());
        assertTrue(stage().getWidth() > 0);
    }

    @Test
    public void aDragLeftOfMidnightWrapsAndTheHourCarriesToTheNextPreview() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), bitmap, "preview");
        start();
        // -40 px is -2 hours from hour 0, which wraps to 22.
        drag(-40);
        waitForHour(22);
        activity.finish();
        controller.pause().stop().destroy();
        // A new activity, started after the first is destroyed, opens at 22, not 0.
        TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), bitmap, "preview");
        start();
        waitForHour(22);
    }

    @Test
    public void aDragBeforeThePreviewLoadsIsIgnoredThenThePreviewSlidesInAndTakesDrags() throws Exception {
        // The preview file exists, so the load succeeds once the latch below is released.
        OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("preview", 0);
        Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The latch is counted down in finally, so the queue is released even if a step fails.
        CountDownLatch gate = EditorTesting.holdTaskQueue();
        try {
            controller = Robolectric.buildActivity(PreviewActivity.class,
                    PreviewActivity.createIntent(RuntimeEnvironment.getApplication(), 40, "/landscapes/park.yla")).setup();
            activity = controller.get();
            TestAssets.idleUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return stage() != null && stage().getWidth() > 0;
                }
            });
            // This drag lands before the preview exists; the sleep and idle let it be handled
            // fully.
            drag(60);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            gate.countDown();
        }
        final float[] slide = new float[1];
        // Records the largest translationY seen on any frame, catching where the slide began.
        activity.findViewById(R.id.container).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                slide[0] = Math.max(slide[0], preview() == null ? 0 : preview().getTranslationY());
                return true;
            }
        });
        waitForPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // it slid in from its width below
        assertTrue(slide[0] > preview().getWidth() * 0.9f);
        assertEquals(0, preview().getTranslationY(), 0.5f);
        // Reaching 3 from 60 px shows the earlier drag was ignored; had it counted, the hour would
        // be 6.
        drag(60);
        waitForHour(3);
    }

    @Test
    public void aPreviewReadyWhenTheLoaderFinishesOffTheUiThreadIsShownOnIt() throws Exception {
        TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888), "preview");
        start();
        final Bitmap next = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        TaskQueue.saveBitmap(RuntimeEnvironment.getApplication(), next, "preview");
        final Throwable[] error = new Throwable[1];
        // as the stage's loader does when its textures finish on a worker or GL thread
        Thread loader = new Thread() {
            public void run() {
                try {
                    // Any exception thrown off the UI thread is kept and asserted null.
                    activity.onStageReady();
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        };
        loader.start();
        loader.join();
        assertNull(error[0]);
        // The new bitmap appears only after the main looper runs, so the display is handed to the
        // UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(next, ((android.graphics.drawable.BitmapDrawable) preview().getDrawable()).getBitmap());
    }

    @Test
    public void withoutThePreviewFileItSaysSoAndCloses() throws Exception {
        // Nothing was saved as preview in this test, so loading fails.
        start();
        assertTrue(activity.isFinishing());
        assertEquals("Failed to load preview!", ShadowToast.getTextOfLatestToast());
    }
}
