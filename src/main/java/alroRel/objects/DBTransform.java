package alroRel.objects;

/**
 * A 2D transform: position, skews in radians (skewX turns the y axis, skewY the x axis) and
 * scales.
 */
public class DBTransform {
    public float x;
    public float y;
    public float skewX;
    public float skewY;
    public float scaleX = 1;
    public float scaleY = 1;

    public void copy(DBTransform other) {
        x = other.x;
        y = other.y;
        skewX = other.skewX;
        skewY = other.skewY;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
    }
}
