package alroRel.objects;

/**
 * One key frame; position and duration are in milliseconds.
 */
public class Frame {
    public int position;
    public int duration;
    public String action;
    public String event;
}
