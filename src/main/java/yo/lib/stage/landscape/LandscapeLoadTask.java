package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.picture.PictureLandscape;

/**
 * Makes the landscape of an info for a stage and runs its parts' preload tasks; landscape is set
 * even when a preload fails. Only "picture" landscapes (user photos) are known.
 */
public class LandscapeLoadTask extends CompositeTask {
	public Landscape landscape;
	private final YoStage myStage;
	private final LandscapeInfo myInfo;

	public LandscapeLoadTask(YoStage stage, LandscapeInfo info) {
		myStage = stage;
		myInfo = info;
	}

	@Override
	protected void doStart() {
		if (!"picture".equals(myInfo.getType())) {
			errorFinish(new Exception("Unknown landscape type " + myInfo.getType() + ", " + myInfo));
			return;
		}
		landscape = new PictureLandscape();
		landscape.info = myInfo;
		landscape.init(myStage);
		landscape.contributePreloadTask(this);
		super.doStart();
	}
}
