/*
 * A bone known by its name and its parent's name; DBDataUtil copies global as the parent pose when
 * that parent has no frames.
 */
package alroRel.objects;

public class BoneData {
    public String name;
    public String parent;
    public float length;
    public boolean inheritRotation = true;
    public boolean inheritScale = true;
    public DBTransform transform = new DBTransform();
    public DBTransform global = new DBTransform();
}
