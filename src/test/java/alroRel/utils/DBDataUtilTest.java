/*
 * Checks that DBDataUtil.transformAnimationData turns each frame's global pose into a transform
 * local to its parent bone. The parent's pose is taken at the frame's own time: interpolated from
 * the parent's frames when it has them, and its set-up pose when it has none.
 */
package alroRel.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import alroRel.objects.AnimationData;
import alroRel.objects.ArmatureData;
import alroRel.objects.BoneData;
import alroRel.objects.TransformFrame;
import alroRel.objects.TransformTimeline;

public class DBDataUtilTest {
    /**
     * A quarter turn in radians.
     */
    static final float QUARTER = (float) (Math.PI / 2);

    /**
     * Builds a bone whose set-up global pose has only x and a turn, given as equal skewX and
     * skewY.
     */
    static BoneData bone(String name, String parent, float x, float skew) {
        BoneData b = new BoneData();
        b.name = name;
        b.parent = parent;
        b.global.x = x;
        b.global.skewX = b.global.skewY = skew;
        return b;
    }

    /**
     * Adds the frame to the timeline and returns it, so the transform computed for it can be read
     * after the call.
     */
    static TransformFrame frame(TransformTimeline timeline, int position, int duration, float x, float y, float skew) {
        TransformFrame f = new TransformFrame();
        f.position = position;
        f.duration = duration;
        f.global.x = x;
        f.global.y = y;
        f.global.skewX = f.global.skewY = skew;
        timeline.addFrame(f);
        return f;
    }

    @Test
    public void globalFramesBecomeLocalToTheirParentAtTheirTime() {
        ArmatureData armature = new ArmatureData();
        armature.addBoneData(bone("body", null, 0, 0));
        armature.addBoneData(bone("neck", "body", 0, 0));
        armature.addBoneData(bone("hip", null, 10, QUARTER));
        armature.addBoneData(bone("tail", "hip", 0, 0));
        AnimationData animation = new AnimationData();
        TransformTimeline body = new TransformTimeline();
        body.name = "body";
        frame(body, 0, 100, 0, 0, 0);
        frame(body, 100, 100, 20, 0, 0);
        TransformTimeline neck = new TransformTimeline();
        neck.name = "neck";
        TransformFrame nod = frame(neck, 50, 50, 10, 5, 0);
        TransformTimeline tail = new TransformTimeline();
        tail.name = "tail";
        TransformFrame wag = frame(tail, 0, 100, 10, 5, QUARTER);
        animation.addTimeline(body);
        animation.addTimeline(neck);
        animation.addTimeline(tail);

        DBDataUtil.transformAnimationData(animation, armature, true);

        // the animated body is at x 10 at 50 ms, halfway between its frames
        assertEquals(0, nod.transform.x, 1e-4);
        // The body sits at x 10, so the neck's global x 10 becomes 0. Its y 5 stays, because the
        // body is not turned.
        assertEquals(5, nod.transform.y, 1e-4);
        // the hip has no frames: its set-up pose (x 10, turned a quarter) is the parent
        assertEquals(5, wag.transform.x, 1e-4);
        // The tail's offset from the hip is (0, 5). Turning it back a quarter gives (5, 0), the
        // frame's quarter skew minus the hip's quarter leaves 0, and scale stays 1.
        assertEquals(0, wag.transform.y, 1e-4);
        assertEquals(0, wag.transform.skewX, 1e-4);
        assertEquals(0, wag.transform.skewY, 1e-4);
        assertEquals(1, wag.transform.scaleY, 1e-4);
    }
}
