/*
 * Base for bone, slot and animation timelines: a named frame list with a scale and an offset.
 * addFrame only appends, so frames must be added in time order, because DBDataUtil's lookup walks
 * them in that order.
 */
package alroRel.objects;

import java.util.ArrayList;

/**
 * Key frames in time order; duration in milliseconds.
 */
public class Timeline {
    public String name;
    public int duration;
    public float scale = 1;
    public float offset;
    private ArrayList<Frame> frames = new ArrayList<Frame>();

    public ArrayList<Frame> getFrameList() {
        return frames;
    }

    public void addFrame(Frame frame) {
        frames.add(frame);
    }
}
