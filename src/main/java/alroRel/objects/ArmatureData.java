/*
 * Describes one armature: named bones, slots, animations and a single skin. Each list grows
 * through add calls and is returned as the list itself. DBDataUtil uses getBoneData to find a
 * timeline's bone and then that bone's parent by name.
 */
package alroRel.objects;

import java.util.ArrayList;

public class ArmatureData {
    public String name;
    private ArrayList<BoneData> bones = new ArrayList<BoneData>();
    private ArrayList<SlotData> slots = new ArrayList<SlotData>();
    private ArrayList<AnimationData> animations = new ArrayList<AnimationData>();
    private SkinData skin;

    public void addBoneData(BoneData bone) {
        bones.add(bone);
    }

    /**
     * The bone of that name, or null.
     */
    public BoneData getBoneData(String name) {
        // The first match in insertion order wins; a null name returns null, which DBDataUtil
        // treats as a bone with no parent.
        for (BoneData bone : bones) {
            if (bone.name != null && bone.name.equals(name)) {
                return bone;
            }
        }
        return null;
    }

    public ArrayList<BoneData> getBoneDataList() {
        return bones;
    }

    public void addSlotData(SlotData slot) {
        slots.add(slot);
    }

    public ArrayList<SlotData> getSlotDataList() {
        return slots;
    }

    /**
     * Replaces any skin set earlier, because only one is kept.
     */
    public void setSkinData(SkinData skin) {
        this.skin = skin;
    }

    public SkinData getSkinData() {
        return skin;
    }

    public void addAnimationData(AnimationData animation) {
        animations.add(animation);
    }

    public ArrayList<AnimationData> getAnimationDataList() {
        return animations;
    }
}
