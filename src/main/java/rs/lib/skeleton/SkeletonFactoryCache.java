/*
 * Keeps parsed skeleton data by name and lazily builds one ArmatureFactory per name, all sharing
 * one SpriteTree. Replacing the tree disposes the existing factories, so later getFactory calls
 * rebuild them against the new tree. dispose() releases both the factories and the data.
 */
package rs.lib.skeleton;

import alroRel.ArmatureFactory;
import alroRel.objects.AlroRelData;

import java.util.HashMap;
import java.util.Map;

import rs.lib.sprite.SpriteTree;

public class SkeletonFactoryCache {
    private HashMap<String, ArmatureFactory> factories = new HashMap();
    private HashMap<String, AlroRelData> skeletonData = new HashMap();
    private SpriteTree spriteTree;

    public SkeletonFactoryCache(SpriteTree tree) {
        spriteTree = tree;
    }

    /**
     * Both maps are nulled afterwards, so no other method may be called after dispose().
     */
    public void dispose() {
        disposeFactories();
        factories = null;
        for (Map.Entry<String, AlroRelData> pair : skeletonData.entrySet()) {
            AlroRelData data = pair.getValue();
            data.dispose();
        }
        skeletonData = null;
    }

    /**
     * Throws when no sprite tree is set. A name with no added data yields a factory given null
     * skeleton data; the factory is cached, so data added later does not reach it.
     */
    public ArmatureFactory getFactory(String name) {
        if (spriteTree == null) throw new RuntimeException("mySpriteTree missing");

        ArmatureFactory result = factories.get(name);
        if (result == null) {
            result = new ArmatureFactory();
            result.spriteTree = spriteTree;
            result.skeletonName = name;
            result.setSkeletonData(skeletonData.get(name));
            factories.put(name, result);
        }

        return result;
    }

    private void disposeFactories() {
        for (Map.Entry<String, ArmatureFactory> pair : factories.entrySet()) {
            ArmatureFactory fact = pair.getValue();
            fact.dispose(false);
        }
        factories.clear();
    }

    public void addData(String name, AlroRelData data) {
        skeletonData.put(name, data);
    }

    /**
     * Factories are tied to the old tree, so they are dropped and later rebuilt by getFactory.
     */
    public void setSpriteTree(SpriteTree v) {
        if (spriteTree != null) disposeFactories();
        spriteTree = v;
    }
}
