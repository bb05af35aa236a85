package yo.lib.stage.landscape.parts;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.display.Container;
import rs.lib.display.DisplayContainer;
import rs.lib.sprite.SpriteTree;
import yo.TestAssets;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;

@RunWith(RobolectricTestRunner.class)
public class SpriteTreePartTest {
    static class Birds extends SpriteTreePart {
        boolean wanted;

        Birds() {
            super("birds", "birds", null);
        }

        void want(boolean wanted) {
            this.wanted = wanted;
            updateContent();
        }

        @Override
        protected DisplayContainer doCreateContent(SpriteTree spriteTree) {
            DisplayContainer content = new DisplayContainer();
            content.addChild(spriteTree.createDob("bird"));
            return content;
        }

        @Override
        protected boolean doNeedContent() {
            return wanted;
        }
    }

    final Birds birds = new Birds();
    Handler gl;

    /** Runs on the stage's thread, which is not the main thread (the part refuses to load there). */
    <T> T onStageThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        gl.post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void loadsItsFileOnceAndAddsItsContentWhileWanted() throws Exception {
        TestAssets.add("clips/birds/birds.json", "{}");
        HandlerThread thread = new HandlerThread("stage");
        thread.start();
        gl = new Handler(thread.getLooper());
        onStageThread(new Callable<Object>() {
            public Object call() {
                MomentModel momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"), "test");
                YoStage stage = new YoStage(momentModel, new Container(null, "test"), null);
                stage.getStageModel().clipDir = "clips";
                Landscape landscape = new Landscape() {
                    @Override
                    protected void doInit() {
                        getLand().add(birds);
                    }
                };
                stage.selectLandscape(landscape);
                assertEquals(0, birds.getContentContainer().children.size());
                birds.want(true);
                return null;
            }
        });
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return onStageThread(new Callable<Boolean>() {
                    public Boolean call() {
                        return birds.myContent != null;
                    }
                });
            }
        });
        onStageThread(new Callable<Object>() {
            public Object call() {
                assertSame(birds.myContent, birds.getContentContainer().getChildAt(0));
                assertEquals("clips/birds", birds.getSpriteTree().path);
                SpriteTree loaded = birds.getSpriteTree();
                birds.want(false);
                assertEquals(0, birds.getContentContainer().children.size());
                birds.want(true);
                assertSame(loaded, birds.getSpriteTree());
                assertEquals("bird", ((DisplayContainer) birds.getContentContainer().getChildAt(0)).getChildAt(0).name);
                return null;
            }
        });
        thread.quit();
    }
}
