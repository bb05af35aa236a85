package rs.lib.display;

/**
 * A point; the one Point2 (the geom and graphics names of the code are this class).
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
