/*
 * Shows a subclass-built display container made from a sprite tree that is loaded on first need.
 * On attach, updateContent asks the subclass through doNeedContent; the first request starts a
 * single load task whose tree stays in that task, so later requests reuse it. Content is added
 * when the load finishes or on a later request, and removed on detach or when no longer wanted.
 * myContentRequested holds the last wanted state, so repeated calls with the same answer do
 * nothing.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.DisplayContainer;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;
import rs.lib.sprite.SpriteTreeLoadTask;
import rs.lib.sprite.SpriteTree;
import rs.lib.sprite.SpriteLoadTask;

import yo.lib.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {
	public float scale = 1;
	protected DisplayContainer myContent;
	private SpriteLoadTask myPreloadTask;
	private String myFilePath;
	private boolean myContentRequested = false;

	public SpriteTreePart (String filePath, String name, String dir) {
		super(name, dir);
		myFilePath = filePath;
	}

	protected void doBeforeRemoveContent () {
		
	}

	protected void doAfterAddContent () {
		
	}

	@Override
	protected void doDispose() {
		// Cancels a running load and disposes the tree the task holds.
		if (myPreloadTask != null) {
			if (myPreloadTask.isRunning()) myPreloadTask.cancel();
			SpriteTree spriteTree = myPreloadTask.getSpriteTree();
			if (spriteTree != null) {
				spriteTree.dispose();
			}
			myPreloadTask = null;
		}
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		if (myContentRequested) {
			myContentRequested = false;
			removeContent();
		}
	}
	
	protected void updateContent () {
		boolean wantContent = doNeedContent();
		// Acts only on a change of wanted state; for example, wanted then wanted again returns
		// here.
		if (myContentRequested == wantContent) return;
		myContentRequested = wantContent;

		if (!wantContent) {
			removeContent();
			return;
		}

		requestContent();
	}
	
	private void requestContent () {
		// The first request only starts the load, and onPreloadFinish adds the content. While
		// loading, or after a failure, nothing is added, and a failed load is not retried because
		// the task is kept.
		if (myPreloadTask == null) {
			preload();
			return;
		}

		if (myPreloadTask.isRunning()) return;
		if (myPreloadTask.getError() != null) return;
		
		addContent();
	}
	
	private void addContent () {
		// Guards against adding the content a second time.
		if (myContent != null) {
			DebugLog.logErrorWithStack("myContent is already added");
			return;
		}

		SpriteTree tree = myPreloadTask.getSpriteTree();
		myContent = doCreateContent(tree);
		getContentContainer().addChild(myContent);
		doAfterAddContent();
	}
	
	private void removeContent () {
		if (myContent == null) {
			DebugLog.logErrorWithStack("myContent is null");
			return;
		}
		doBeforeRemoveContent();
		// Removes the content from whatever parent currently holds it.
		myContent.parent.removeChild(myContent);
		myContent = null;
	}
	
	private void preload () {
		if (myPreloadTask != null) return;
		// The file path is relative to the stage model's clip dir.
		String url = stageModel.clipDir + "/" + myFilePath;
		myPreloadTask = new SpriteTreeLoadTask(getLandscape().getYoStage().getRenderer(), url);
		if (Thread.currentThread() == SystemContext.getInstance().worker.getThread()) {
			throw new RuntimeException("SpriteTreeLoadTask created on main thread, url=" + url);
		}
		myPreloadTask.onFinishCallback = onPreloadFinish;
		myPreloadTask.start();
	}

	private Task.OnFinishCallback onPreloadFinish = new Task.OnFinishCallback() {
		public void onFinish(TaskResult result) {
			// When detached or no longer wanted, the tree stays in the task and is added on the
			// next request; a failed load adds nothing.
			if (myPreloadTask.isCancelled() || myPreloadTask.getError() != null) return;
			if (!myIsAttached || !myContentRequested) return;
			addContent();
		}
	};
	
	/**
	 * The tree lives in the preload task, so it is available only once preload has started.
	 */
	protected SpriteTree getSpriteTree () {
		return myPreloadTask.getSpriteTree();
	}
	
	protected abstract DisplayContainer doCreateContent (SpriteTree spriteTree);

	protected abstract boolean doNeedContent ();
}
