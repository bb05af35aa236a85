/*
 * A mutable float point; the no-argument constructor leaves it at the origin.
 */
package rs.lib.display;

/**
 * A 2D point.
 */
public class Point2 {
    public float x;
    public float y;

    public Point2() {
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
