/*
 * A named skin holding a slot list, filled by addSlotData and returned as the list itself.
 */
package alroRel.objects;

import java.util.ArrayList;

public class SkinData {
    public String name;
    private ArrayList<SlotData> slots = new ArrayList<SlotData>();

    public void addSlotData(SlotData slot) {
        slots.add(slot);
    }

    public ArrayList<SlotData> getSlotDataList() {
        return slots;
    }
}
