/*
 * Extends Timeline with playback settings and two lists of timelines, one per bone and one per
 * slot, filled through the add methods and returned as the lists themselves.
 * DBDataUtil.transformAnimationData uses getTimeline to look up a parent bone's frames by name.
 */
package alroRel.objects;

import java.util.ArrayList;

public class AnimationData extends Timeline {
    public int frameRate;
    public int playTimes;
    public boolean autoTween;
    public int lastFrameDuration;
    private ArrayList<TransformTimeline> timelines = new ArrayList<TransformTimeline>();
    private ArrayList<SlotTimeline> slotTimelines = new ArrayList<SlotTimeline>();

    public void addTimeline(TransformTimeline timeline) {
        timelines.add(timeline);
    }

    public void addSlotTimeline(SlotTimeline timeline) {
        slotTimelines.add(timeline);
    }

    public ArrayList<TransformTimeline> getTimelines() {
        return timelines;
    }

    public ArrayList<SlotTimeline> getSlotTimelines() {
        return slotTimelines;
    }

    /**
     * The bone timeline of that name, or null.
     */
    public TransformTimeline getTimeline(String name) {
        // Linear scan in insertion order, so when two timelines share a name the first one added
        // wins; a null argument matches nothing.
        for (TransformTimeline timeline : timelines) {
            if (timeline.name != null && timeline.name.equals(name)) {
                return timeline;
            }
        }
        return null;
    }
}
