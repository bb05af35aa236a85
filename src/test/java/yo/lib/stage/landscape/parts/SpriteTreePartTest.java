/*
 * Tests SpriteTreePart through Birds, whose need for content is switched by want(). stage() starts
 * a HandlerThread and builds a YoStage on it with a landscape holding the given parts.
 * onStageThread runs each step on that thread, and waitForTree polls from the main thread until a
 * part's sprite tree exists. The tests check that the tree file loads once and is reused, that
 * content is present only while wanted, and that a failed load or a want withdrawn before loading
 * ends adds nothing.
 */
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

        Birds(String file) {
            super(file, file, null);
        }

        /**
         * want() stores the flag and calls updateContent, which consults doNeedContent to add or
         * remove content.
         */
        void want(boolean wanted) {
            this.wanted = wanted;
            updateContent();
        }

        @Override
        protected DisplayContainer doCreateContent(SpriteTree spriteTree) {
            // The content wraps one dob named bird from the loaded tree.
            DisplayContainer content = new DisplayContainer();
            content.addChild(spriteTree.createDob("bird"));
            return content;
        }

        @Override
        protected boolean doNeedContent() {
            return wanted;
        }
    }

    final Birds birds = new Birds("birds");
    /**
     * Handler for the stage thread, set by stage(); onStageThread needs it first.
     */
    Handler gl;

    /** A stage on its own thread whose landscape holds the parts. */
    void stage(final Birds... parts) throws Exception {
        HandlerThread thread = new HandlerThread("stage");
        thread.start();
        gl = new Handler(thread.getLooper());
        onStageThread(new Callable<Object>() {
            public Object call() {
                MomentModel momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"), "test");
                YoStage stage = new YoStage(momentModel, new Container(null, "test"), null);
                // Parts resolve their files under this directory, so the birds tree path is
                // clips/birds.
                stage.getStageModel().clipDir = "clips";
                stage.selectLandscape(new Landscape() {
                    @Override
                    protected void doInit() {
                        for (Birds part : parts) getLand().add(part);
                    }
                });
                return null;
            }
        });
    }

    void waitForTree(final Birds part) throws Exception {
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return onStageThread(new Callable<Boolean>() {
                    public Boolean call() {
                        return part.getSpriteTree() != null;
                    }
                });
            }
        });
    }

    /** Runs on the stage's thread, which is not the main thread (the part refuses to load there). */
    <T> T onStageThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        gl.post(task);
        // Assertion failures inside the callable come back from get() as ExecutionException and
        // fail the test; the 10 s timeout keeps a stuck stage thread from hanging it.
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void loadsItsFileOnceAndAddsItsContentWhileWanted() throws Exception {
        TestAssets.add("clips/birds/birds.json", "{}");
        stage(birds);
        onStageThread(new Callable<Object>() {
            public Object call() {
                // Nothing is added before the part is wanted.
                assertEquals(0, birds.getContentContainer().children.size());
                birds.want(true);
                return null;
            }
        });
        waitForTree(birds);
        onStageThread(new Callable<Object>() {
            public Object call() {
                // myContent, built by doCreateContent, is the first child.
                assertSame(birds.myContent, birds.getContentContainer().getChildAt(0));
                assertEquals("clips/birds", birds.getSpriteTree().path);
                SpriteTree loaded = birds.getSpriteTree();
                // Unwanting removes the content at once; wanting again reuses the loaded tree and
                // adds content without waiting.
                birds.want(false);
                assertEquals(0, birds.getContentContainer().children.size());
                birds.want(true);
                assertSame(loaded, birds.getSpriteTree());
                assertEquals("bird", ((DisplayContainer) birds.getContentContainer().getChildAt(0)).getChildAt(0).name);
                return null;
            }
        });
        // Quitting the looper ends the stage thread.
        gl.getLooper().quit();
    }

    @Test
    public void addsNoContentAfterAFailedLoadOrWhenNoLongerWanted() throws Exception {
        TestAssets.add("clips/birds/birds.json", "{}");
        // nest has no file, so its load fails.
        final Birds missing = new Birds("nest");
        stage(missing, birds);
        onStageThread(new Callable<Object>() {
            public Object call() {
                missing.want(true);
                birds.want(true);
                // Since birds is unwanted before its load ends, it gets no content when the tree
                // arrives.
                birds.want(false);
                return null;
            }
        });
        // The missing file's load was started first, on the same thread, so it has ended too.
        waitForTree(birds);
        onStageThread(new Callable<Object>() {
            public Object call() {
                assertEquals(0, missing.getContentContainer().children.size());
                assertEquals(0, birds.getContentContainer().children.size());
                // Wanted again, the already loaded tree gives content at once.
                birds.want(true);
                assertSame(birds.myContent, birds.getContentContainer().getChildAt(0));
                return null;
            }
        });
        gl.getLooper().quit();
    }
}
