package rs.lib.sprite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import android.content.res.AssetManager;

import rs.lib.SystemContext;
import rs.lib.display.Container;

/**
 * Stand-in for the renderer/stage engine: loads the sprite tree at path (an asset file or
 * folder, or with assets false a file path). It reads no atlas: it checks that the path exists
 * and finishes later on the starting thread, with a tree holding no pixels or with the error.
 */
public class SpriteTreeLoadTask extends SpriteLoadTask {
    public final String path;
    private final boolean assets;

    public SpriteTreeLoadTask(Container renderer, String path) {
        this(renderer, path, true);
    }

    public SpriteTreeLoadTask(Container renderer, String path, boolean assets) {
        super(renderer);
        this.path = path;
        this.assets = assets;
    }

    @Override
    protected void doStart() {
        final boolean found = exists();
        myThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    return;
                }
                if (!found) {
                    errorFinish(new FileNotFoundException(path));
                    return;
                }
                mySpriteTree = new SpriteTree(null, null, path);
                done();
            }
        });
    }

    private boolean exists() {
        if (!assets) {
            return new File(path).exists();
        }
        AssetManager am = SystemContext.getInstance().getAssets();
        try {
            am.open(path).close();
            return true;
        } catch (IOException e) {
            try {
                return am.list(path).length != 0;
            } catch (IOException e2) {
                return false;
            }
        }
    }
}
