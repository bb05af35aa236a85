/*
 * Turns bone key frames read in global space into parent-relative ones. transformAnimationData
 * walks each bone timeline and finds the parent bone. For each frame it gets the parent's global
 * transform at that frame's position, either from globalAt or from the bone data, and
 * globalToLocal then writes frame.transform from frame.global and that parent transform. Root
 * bones and bones with unknown names keep frame.transform as it was read.
 */
package alroRel.utils;

import java.util.ArrayList;

import alroRel.objects.AnimationData;
import alroRel.objects.ArmatureData;
import alroRel.objects.BoneData;
import alroRel.objects.DBTransform;
import alroRel.objects.Frame;
import alroRel.objects.TransformFrame;
import alroRel.objects.TransformTimeline;

public class DBDataUtil {

    /**
     * With global data, each bone frame's transform becomes its global transform seen from the
     * bone's parent at the frame's position: the parent's own frames when it is animated (the
     * global transform between two of them interpolated), else the parent's global transform.
     */
    public static void transformAnimationData(AnimationData animation, ArmatureData armature, boolean isGlobalData) {
        // For local data the frames are left exactly as they were read.
        if (!isGlobalData) {
            return;
        }
        for (TransformTimeline timeline : animation.getTimelines()) {
            BoneData bone = armature.getBoneData(timeline.name);
            // An unknown bone name and a parent name that matches no bone both give null, and
            // those timelines are skipped.
            BoneData parent = bone == null ? null : armature.getBoneData(bone.parent);
            if (parent == null) {
                continue;
            }
            TransformTimeline parentTimeline = animation.getTimeline(parent.name);
            // One scratch transform serves every frame of this timeline; both copy and globalAt
            // overwrite all six of its fields each time.
            DBTransform parentGlobal = new DBTransform();
            for (Frame f : timeline.getFrameList()) {
                // The cast assumes bone timelines hold only TransformFrame objects; any other
                // Frame throws ClassCastException.
                TransformFrame frame = (TransformFrame) f;
                if (parentTimeline == null || parentTimeline.getFrameList().isEmpty()) {
                    parentGlobal.copy(parent.global);
                } else {
                    globalAt(parentTimeline.getFrameList(), frame.position, parentGlobal);
                }
                // Only frame.transform is written, never global, so reading the parent's global
                // frames gives the same result whatever order the timelines come in.
                globalToLocal(frame.global, parentGlobal, frame.transform);
            }
        }
    }

    /**
     * Takes the last frame at or before position and interpolates toward the next frame. Example:
     * frame a sits at 0 with duration 100 and x 10, the next frame has x 30, and position is 25.
     * Then k is 0.25 and x comes out as 15.
     */
    private static void globalAt(ArrayList<Frame> frames, int position, DBTransform out) {
        int i = 0;
        // A position before the first frame stops at index 0; a position past the last frame stops
        // at the last one.
        while (i < frames.size() - 1 && frames.get(i + 1).position <= position) {
            i++;
        }
        TransformFrame a = (TransformFrame) frames.get(i);
        out.copy(a.global);
        // Returns the frame's value unchanged past the last frame, or when position is at or
        // before the frame's start, which also covers positions before frame 0.
        if (i == frames.size() - 1 || position <= a.position) {
            return;
        }
        DBTransform b = ((TransformFrame) frames.get(i + 1)).global;
        // The span used is a.duration, so it is assumed to equal the gap to the next frame's
        // position.
        float k = (float) (position - a.position) / a.duration;
        out.x += (b.x - out.x) * k;
        out.y += (b.y - out.y) * k;
        // Skews are interpolated as plain numbers with no wrapping, so going from 3.1 to −3.1
        // passes through 0.
        out.skewX += (b.skewX - out.skewX) * k;
        out.skewY += (b.skewY - out.skewY) * k;
        out.scaleX += (b.scaleX - out.scaleX) * k;
        out.scaleY += (b.scaleY - out.scaleY) * k;
    }

    /**
     * out = parent⁻¹ · global, with a transform as the matrix
     * [scaleX·cos(skewY), −scaleY·sin(skewX), x; scaleX·sin(skewY), scaleY·cos(skewX), y].
     */
    private static void globalToLocal(DBTransform global, DBTransform parent, DBTransform out) {
        // (pa, pb) is where the parent maps the x axis and (pc, pd) where it maps the y axis.
        double pa = parent.scaleX * Math.cos(parent.skewY), pb = parent.scaleX * Math.sin(parent.skewY);
        double pc = -parent.scaleY * Math.sin(parent.skewX), pd = parent.scaleY * Math.cos(parent.skewX);
        // det is 0 when a parent scale is 0 or the two axes line up; the divisions below then give
        // infinity or NaN.
        double det = pa * pd - pb * pc;
        // The 2×2 inverse is [ia ic; ib id] = [pd −pc; −pb pa] / det.
        double ia = pd / det, ib = -pb / det, ic = -pc / det, id = pa / det;
        double ga = global.scaleX * Math.cos(global.skewY), gb = global.scaleX * Math.sin(global.skewY);
        double gc = -global.scaleY * Math.sin(global.skewX), gd = global.scaleY * Math.cos(global.skewX);
        // The global origin is first made relative to the parent's origin, then the inverse is
        // applied. Example: parent x is 10 with scaleX 2, global x is 30, so out.x = 0.5 · 20 =
        // 10.
        double dx = global.x - parent.x, dy = global.y - parent.y;
        // (a, b) and (c, d) are the local x and y axis columns: the inverse applied to the global
        // columns.
        double a = ia * ga + ic * gb, b = ib * ga + id * gb;
        double c = ia * gc + ic * gd, d = ib * gc + id * gd;
        out.x = (float) (ia * dx + ic * dy);
        out.y = (float) (ib * dx + id * dy);
        // skewY is the angle of the x column, and skewX is the angle of the y column measured from
        // vertical. Example: an unskewed parent with scaleX 2 and a global scaleX of 4 give a
        // local scaleX of 2.
        out.skewY = (float) Math.atan2(b, a);
        out.skewX = (float) Math.atan2(-c, d);
        out.scaleX = (float) Math.sqrt(a * a + b * b);
        out.scaleY = (float) Math.sqrt(c * c + d * d);
    }
}
