package alroRel;

import alroRel.objects.AlroRelData;
import rs.lib.sprite.SpriteTree;

/**
 * Stand-in for the renderer/stage engine: makes armatures of one skeleton from its data and
 * sprite tree; keeps what it is given, builds nothing.
 */
public class ArmatureFactory {
    public SpriteTree spriteTree;
    public String skeletonName;
    private AlroRelData skeletonData;

    public void setSkeletonData(AlroRelData data) {
        skeletonData = data;
    }

    public AlroRelData getSkeletonData() {
        return skeletonData;
    }

    /** With disposeData the skeleton data is disposed too. */
    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) {
            skeletonData.dispose();
        }
        skeletonData = null;
    }
}
