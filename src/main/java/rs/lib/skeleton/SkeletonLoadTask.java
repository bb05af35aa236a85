/*
 * Composite task that loads an optional sprite atlas and a set of skeleton JSON files as subtasks.
 * On success it parses each file into AlroRelData with that file's scale and stores it in a new
 * SkeletonFactoryCache under the file's task name. The file subtasks are then removed. The cache
 * is exposed through factoryCache.
 */
package rs.lib.skeleton;

import alroRel.objects.AlroRelData;
import alroRel.objects.AlroRelDataParser;

import java.util.ArrayList;

import org.json.JSONObject;

import rs.lib.display.Container;
import rs.lib.sprite.SpriteTree;
import rs.lib.sprite.SpriteTreeLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskResult;

public class SkeletonLoadTask extends CompositeTask {
    private Container container;
    private String atlasName;
    private SpriteTreeLoadTask spriteTreeLoad;
    private ArrayList<SkeletonFile> skeletons = new ArrayList();
    /**
     * Either empty or ending in '/', so it can be concatenated directly.
     */
    private String pathPrefix;

    public SkeletonFactoryCache factoryCache;

    public SkeletonLoadTask(String pathPrefix) {
        this.pathPrefix = (pathPrefix != null ? pathPrefix + "/" : "");
    }

    /**
     * A name containing '/' keeps its own directory and ignores the prefix. For example,
     * "hero/run" gives "hero/run.js", while "run" with prefix "anim" gives "anim/run.js". The bare
     * file name becomes the task name and later the cache key, so duplicate names overwrite one
     * another.
     */
    public void addSkeletons(String[] names, float scale) {
        for (int i = 0, n = names.length; i < n; i++) {
            String name = names[i];
            String path = pathPrefix;
            String fileName = "";
            int slashIndex = name.lastIndexOf("/");
            if (slashIndex != -1) {
                fileName = name.substring(slashIndex + 1);
                path = name.substring(0, slashIndex + 1);
            }
            else {
                fileName = name;
            }
            SkeletonFile f = new SkeletonFile(path + fileName + ".js");
            f.scale = scale;
            f.setName(fileName);

            skeletons.add(f);
        }
    }

    @Override
    protected void doInit() {
        // The atlas subtask is added only when a container is set; otherwise the cache gets a null
        // sprite tree and its getFactory will throw.
        if (container != null) {
            String path = pathPrefix + atlasName;
            spriteTreeLoad = new SpriteTreeLoadTask(container, path);
            add(spriteTreeLoad);
        }

        for (int i = 0, n = skeletons.size(); i < n; i++) {
            SkeletonFile file = skeletons.get(i);
            add(file);
        }
    }

    @Override
    protected void doFinish(TaskResult tr) {
        // Nothing is built on failure, so factoryCache stays null.
        if (isSuccess()) {
            SpriteTree st = null;
            if (spriteTreeLoad != null) {
                st = spriteTreeLoad.getSpriteTree();
                st.getSettings().mode = 1;
            }
            SkeletonFactoryCache cache = new SkeletonFactoryCache(st);
            for (int i = 0, n = skeletons.size(); i < n; i++) {
                SkeletonFile file = skeletons.get(i);
                String name = file.getName();
                JSONObject json = file.getJson();
                AlroRelData data = AlroRelDataParser.geti().parseSkeletonData(json);
                data.scale =file.scale;
                cache.addData(name, data);

                remove(file);
            }
            // The list is dropped after parsing, so addSkeletons cannot be used after a successful
            // finish.
            skeletons = null;

            factoryCache = cache;
        }
    }
}
