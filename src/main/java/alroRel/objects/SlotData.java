/*
 * Gives a slot's name, its parent's name and the display it shows.
 */
package alroRel.objects;

public class SlotData {
    public String name;
    public String parent;
    public DisplayData displayData;
}
