/*
 * Holds one parsed skeleton's name, scale and two lists, armatures and displays. The add methods
 * append to the lists, and each getter hands out the list object itself, so what a caller changes
 * shows up here.
 */
package alroRel.objects;

import java.util.ArrayList;

/**
 * One skeleton file: its armatures and every display they show.
 */
public class AlroRelData {
    public String name;
    public float scale = 1;
    private ArrayList<ArmatureData> armatures = new ArrayList<ArmatureData>();
    private ArrayList<DisplayData> displays = new ArrayList<DisplayData>();

    public void addArmatureData(ArmatureData armature) {
        armatures.add(armature);
    }

    public ArrayList<ArmatureData> getArmatureDataList() {
        return armatures;
    }

    public void addDisplayData(DisplayData display) {
        displays.add(display);
    }

    public ArrayList<DisplayData> getDisplayDataList() {
        return displays;
    }

    /**
     * Clears both lists in place, so a list fetched earlier from a getter is emptied too; name and
     * scale are left as they are.
     */
    public void dispose() {
        armatures.clear();
        displays.clear();
    }
}
