package alroRel.objects;

import rs.lib.display.Point2;

/**
 * An image shown in a slot; pivot in pixels.
 */
public class DisplayData {
    public String name;
    public String type;
    public Point2 pivot;
    public DBTransform transform = new DBTransform();
}
