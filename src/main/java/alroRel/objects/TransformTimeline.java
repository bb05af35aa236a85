package alroRel.objects;

import rs.lib.display.Point2;

/**
 * The frames of one bone; its name is the bone's.
 */
public class TransformTimeline extends Timeline {
    public Point2 originPivot = new Point2();
}
