/*
 * A slot key frame that adds a visibility flag and a display index.
 */
package alroRel.objects;

public class SlotFrame extends Frame {
    public boolean visible = true;
    public int displayIndex;
}
