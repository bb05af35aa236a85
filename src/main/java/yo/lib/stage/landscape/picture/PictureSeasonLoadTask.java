/*
 * Sprite load task for one picture-landscape season. If the renderer has no texture yet, doInit
 * installs a PictureLandscapeTextureLoadTask builder on the renderer's texture and adds one task
 * from it as a child. When that task succeeds, doFinish wraps the whole loaded texture in a sprite
 * tree scaled by the task's scale; otherwise it logs the failure and leaves no tree.
 */
package yo.lib.stage.landscape.picture;

import rs.lib.DebugLog;
import rs.lib.display.Container;
import rs.lib.display.PixelSource;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.display.TextureRegion;
import rs.lib.task.TaskResult;
import rs.lib.sprite.SpriteLoadTask;
import rs.lib.sprite.SpriteTree;

import yo.lib.stage.landscape.LandscapeInfo;

public class PictureSeasonLoadTask extends SpriteLoadTask {
	private LandscapeInfo myLandscapeInfo;
	private PictureLandscapeTextureLoadTask myTextureLoadTask;
	private Texture myBaseTexture;

	public PictureSeasonLoadTask(Container landContent, LandscapeInfo info) {
		super(landContent);
		myLandscapeInfo = info;
	}

    @Override
    protected void doInit() {
        if (!myRenderer.hasTexture()) {
        	myBaseTexture = myRenderer.getTexture();
			// The builder is stored on the texture itself, and one task from it is added as a
			// child here.
			myBaseTexture.loadTaskBuilder = new PictureLandscapeTextureLoadTask.Builder(myBaseTexture, myLandscapeInfo);
			myTextureLoadTask = (PictureLandscapeTextureLoadTask)myBaseTexture.loadTaskBuilder.create();
            add(myTextureLoadTask);
        }
    }

    @Override
    protected void doFinish(TaskResult result) {
    	super.doFinish(result);
    	// On failure the cancellation state, error and landscape info are logged, and mySpriteTree
    	// is left unset.
    	if (!myTextureLoadTask.isSuccess()) {
			DebugLog.logErrorWithStack("PictureSeasonLoadTask was not successfull, cancelled=" + myTextureLoadTask.isCancelled() + "\nerror=" + myTextureLoadTask.getError()
					+ "\nlandscapeInfo...\n" + myLandscapeInfo
			);
			return;
		}
        // The region starts at 0,0 and spans the texture's full size, so the sprite tree covers
        // the whole picture.
        TextureRegion textureRegion = new TextureRegion(myBaseTexture, new Rectangle(0, 0, myBaseTexture.getWidth(), myBaseTexture.getHeight() ));
        PixelSource pixelSource = new PixelSource(textureRegion);
        mySpriteTree = new SpriteTree(myBaseTexture, pixelSource);
        // Copies the photo's downsampling ratio, such as 0.5 for a half-size decode.
        mySpriteTree.scale = myTextureLoadTask.scale;
    }
}
