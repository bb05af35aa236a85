package alroRel.objects;

import rs.lib.display.Point2;

/**
 * A bone key frame: global holds the transform as read, transform the one relative to the bone's
 * parent once DBDataUtil.transformAnimationData has run.
 */
public class TransformFrame extends Frame {
    public boolean visible = true;
    public DBTransform transform = new DBTransform();
    public DBTransform global = new DBTransform();
    public Point2 pivot = new Point2();
    public Point2 scaleOffset = new Point2();
}
