package alroRel.objects;

/**
 * The frames of one slot; its name is the slot's.
 */
public class SlotTimeline extends Timeline {
}
