/*
 * Tests SeasonBook's season swaps, and a picture landscape's load failure, on a YoStage whose
 * MomentModel month is set by setMonth. The season test registers trees for summer and autumn
 * only, then preloads and selects a landscape holding the book. It steps through the months to
 * check when the shown container changes, when it stays, and that it loads while the landscape is
 * hidden. It also checks that load start and finish notices pair up.
 */
package yo.lib.stage.landscape.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.display.Container;
import rs.lib.display.DisplayContainer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import yo.TestAssets;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;

@RunWith(RobolectricTestRunner.class)
public class SeasonBookTest {
    MomentModel momentModel;

    void setMonth(int month) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(2021, month, 15, 12, 0);
        momentModel.moment.setLocalTime(c.getTime());
        momentModel.moment.apply();
    }

    @Test
    public void aSeasonChangeSwapsInTheSeasonsTree() throws Exception {
        // Spring has no tree file under village, so its load fails later.
        TestAssets.add("village/summer/land.json", "{}", "village/autumn/land.json", "{}");
        momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"), "test");
        setMonth(Calendar.JULY);
        YoStage stage = new YoStage(momentModel, new Container(null, "test"), null);
        final SeasonBook book = new SeasonBook("book");
        final int[] loads = new int[2];
        final Landscape landscape = new Landscape() {
            @Override
            protected void doInit() {
                getLand().add(book);
            }

            @Override
            public void notifyOnSeasonLoadStart() {
                loads[0]++;
            }

            @Override
            public void notifyOnSeasonLoadFinish(Task task) {
                loads[1]++;
            }
        };
        landscape.info = new LandscapeInfo();
        landscape.info.setDirUrl("village");
        landscape.init(stage);
        // Summer's tree loads in the preload, so the first selection already shows it.
        final CompositeTask preload = new CompositeTask();
        landscape.contributePreloadTask(preload);
        preload.start();
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return preload.isFinished();
            }
        });
        stage.selectLandscape(landscape);
        final DisplayContainer summer = book.getContentContainer();
        assertEquals("village/summer", summer.name);

        setMonth(Calendar.OCTOBER);
        // The swap happens once autumn's load ends, so the test waits for it.
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return book.getContentContainer() != summer;
            }
        });
        assertEquals("village/autumn", book.getContentContainer().name);
        // The replaced summer container is detached.
        assertNull(summer.parent);

        // back at the shown season while summer loads; then spring, whose trees are missing
        setMonth(Calendar.JULY);
        // Going back to October while July's load runs keeps autumn.
        setMonth(Calendar.OCTOBER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("village/autumn", book.getContentContainer().name);
        // April is spring, which has no trees: autumn stays and the error is kept.
        setMonth(Calendar.APRIL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("village/autumn", book.getContentContainer().name);
        assertNotNull(book.getSeasonLoadError());
        // summer loads while the landscape is not shown
        setMonth(Calendar.JULY);
        // Deselecting before idling lets summer load while hidden; reselecting shows it at once
        // and clears the error.
        stage.selectLandscape(null);
        shadowOf(Looper.getMainLooper()).idle();
        stage.selectLandscape(landscape);
        assertEquals("village/summer", book.getContentContainer().name);
        assertNull(book.getSeasonLoadError());
        // Four starts and four finishes: each started load reported an end.
        assertEquals(4, loads[0]);
        assertEquals(4, loads[1]);
    }

    @Test
    public void aFailedSeasonLoadOfAPictureReachesTheLandscape() throws Exception {
        momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"), "test");
        YoStage stage = new YoStage(momentModel, new Container(null, "test"), null);
        LandscapeInfo info = new LandscapeInfo();
        info.setType("picture");
        info.setDirUrl(new File("missing.yla").getAbsolutePath());
        LandscapeLoadTask task = new LandscapeLoadTask(stage, info);
        task.start();
        // No wait follows start(), so the failure is already set when it returns.
        assertTrue(task.getError() instanceof IOException);
        // The landscape holds the same exception object as its content error.
        assertSame(task.getError(), task.landscape.getContentError());
    }
}
