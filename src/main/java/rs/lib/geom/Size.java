/*
 * A mutable width and height in floats, both zero by default.
 */
package rs.lib.geom;

public class Size {
    public float width;
    public float height;

    public Size() {
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
