/*
 * Loads two skeleton files from test assets through SkeletonLoadTask and checks what was parsed:
 * bones, slot and display, and an animation. Frame counts in the animation become milliseconds at
 * the file's frame rate. The task's factory cache then hands out one factory per skeleton name.
 */
package rs.lib.skeleton;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alroRel.ArmatureFactory;
import alroRel.objects.AlroRelData;
import alroRel.objects.AnimationData;
import alroRel.objects.ArmatureData;
import alroRel.objects.DisplayData;
import alroRel.objects.Frame;
import alroRel.objects.SlotData;
import alroRel.objects.SlotFrame;
import rs.lib.sprite.SpriteTree;
import yo.TestAssets;

@RunWith(RobolectricTestRunner.class)
public class SkeletonLoadTaskTest {
    /**
     * frameRate 24 and a walk of 24 frames make one second. The body's frames of 6, 12 and 6 start
     * at 0, 250 and 750 ms. The head frame with displayIndex and hide becomes a hidden slot frame.
     */
    static final String DEER = "{name:'deer', frameRate:24, armature:[{name:'deer',"
            + " bone:[{name:'body', length:40, transform:{x:10, y:20}}, {name:'head', parent:'body', inheritScale:false, transform:{x:30, y:5, skX:90, skY:90}}],"
            + " skin:{name:'', slot:[{name:'body', parent:'body', display:[{name:'deer/body', type:'image', transform:{x:1, pX:3, pY:4}}]}]},"
            + " animation:[{name:'walk', duration:24, loop:0, scale:0.5, timeline:["
            + "  {name:'body', frame:[{duration:6, transform:{x:10, y:20}}, {duration:12, event:'step', transform:{x:20, y:20}}, {duration:6, transform:{x:10, y:20}}]},"
            + "  {name:'head', frame:[{duration:12, displayIndex:1, hide:true, transform:{x:30}}, {duration:12, transform:{x:40}}]}]}]}]}";

    @Test
    public void loadsEachSkeletonFileAndTheCacheHandsOutAFactoryPerName() throws Exception {
        // deer is found under the task's animals folder and birds/owl at birds/owl.js, so a name
        // that carries a folder is not placed under animals. The owl copy differs only in its
        // names.
        TestAssets.add("animals/deer.js", DEER, "birds/owl.js", DEER.replace("'deer'", "'owl'"));
        final SkeletonLoadTask task = new SkeletonLoadTask("animals");
        // The scale given here becomes each loaded skeleton's data scale.
        task.addSkeletons(new String[] {"deer", "birds/owl"}, 0.5f);
        task.start();
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return task.isFinished();
            }
        });
        assertTrue(task.isSuccess());

        SkeletonFactoryCache cache = task.factoryCache;
        cache.setSpriteTree(new SpriteTree(null, null));
        ArmatureFactory deer = cache.getFactory("deer");
        // A second request for the same name returns the same factory, not a new one.
        assertSame(deer, cache.getFactory("deer"));
        assertEquals("owl", cache.getFactory("owl").getSkeletonData().name);

        AlroRelData data = deer.getSkeletonData();
        assertEquals(0.5f, data.scale, 0);
        ArmatureData armature = data.getArmatureDataList().get(0);
        assertEquals("body", armature.getBoneData("head").parent);
        assertFalse(armature.getBoneData("head").inheritScale);
        assertEquals(40, armature.getBoneData("body").length, 0);
        SlotData slot = armature.getSkinData().getSlotDataList().get(0);
        DisplayData display = slot.displayData;
        assertEquals("deer/body", display.name);
        // pX in the display's transform sets its pivot x.
        assertEquals(3, display.pivot.x, 0);
        assertSame(display, data.getDisplayDataList().get(0));
        assertEquals("body", armature.getSlotDataList().get(0).parent);

        AnimationData walk = armature.getAnimationDataList().get(0);
        // 24 frames at 24 per second give 1000 ms, and loop 0 becomes playTimes 0.
        assertEquals(1000, walk.duration);
        assertEquals(0, walk.playTimes);
        assertEquals(0.5f, walk.scale, 0);
        Frame step = walk.getTimeline("body").getFrameList().get(1);
        // The second frame starts after 6 frames, 6 × 1000 / 24 = 250 ms. The third frame's 6
        // frames likewise last 250 ms.
        assertEquals(250, step.position);
        assertEquals("step", step.event);
        assertEquals(250, walk.getTimeline("body").getFrameList().get(2).duration);
        SlotFrame hidden = (SlotFrame) walk.getSlotTimelines().get(1).getFrameList().get(0);
        assertFalse(hidden.visible);
        assertEquals(1, hidden.displayIndex);
    }
}
