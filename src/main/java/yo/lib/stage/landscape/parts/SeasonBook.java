/*
 * Loads one season's sprite tree for a landscape part and swaps it in when the stage model's day
 * moves to another season. At preload, doContributePreloadTask adds a load task to the stage's
 * composite task, and onSeasonPreload records the result. Later day changes reach
 * onPossibleSeasonChange through doStageModelChange or doAttach, which starts a standalone load
 * whose onSeasonLoad callback replaces the shown tree. The callbacks share the current and loading
 * season id and url and a single active load task; a non-null myLoadingSeasonId marks a load in
 * flight. Load errors are stored, and onChange fires only when the stored error object changes.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.DebugLog;
import rs.lib.event.EventDispatcher;
import rs.lib.display.Container;
import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;
import rs.lib.util.ExceptionUtil;
import rs.lib.sprite.SpriteTreeLoadTask;
import rs.lib.sprite.SpriteTree;
import rs.lib.sprite.SpriteLoadTask;

import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.stage.IHitPointChecker;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SeasonBook extends LandscapePart implements IHitPointChecker  {
	/**
	 * The debug id, when set, replaces the given id. The landscape texture dir is used unless dir
	 * is set, in which case dir plus the landscape's dpi suffix is used. Example: dir "x", dpi dir
	 * "/hd", season "winter" gives "assets:x/hd/winter".
	 */
	public SeasonToUrl delegateSeasonToUrl = new SeasonToUrl() {
		public String get (String seasonId) {
			if (debugSeasonId != null) seasonId = debugSeasonId;
			String dir = getLandscape().getTextureDir();
			if (SeasonBook.this.dir != null) {
				dir = SeasonBook.this.dir;
				if (getLandscape().textureDpiDir != null) dir += getLandscape().textureDpiDir;
			}
			String url = dir + "/" + seasonId;
			url = "assets:" + url;
			return url;
		}
	};
	
	/**
	 * An "assets:" prefix is stripped from the url and passed on as the assets flag, so
	 * "assets:x/winter" loads "x/winter" with assets set to true.
	 */
	public SeasonToLoadTask delegateSeasonToLoadTask = new SeasonToLoadTask() {
		
		public SpriteLoadTask create (Container renderer, String seasonId) {
			String url = getSeasonUrlForId(seasonId);
			if (url == null) throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
			boolean assets = false;
			if (url != null && url.startsWith("assets:")) {
				assets = true;
				url = url.substring("assets:".length());
			}
			return new SpriteTreeLoadTask(renderer, url, assets);
		}
		
	};
	
	/**
	 * Replaceable url strategy; onPossibleSeasonChange compares its urls to decide whether a
	 * reload is needed.
	 */
	public interface SeasonToUrl {
		public String get (String seasonId);
	}

	/**
	 * Replaceable factory used for both the preload task and later load tasks.
	 */
	public interface SeasonToLoadTask {
		public SpriteLoadTask create (Container renderer, String seasonId);
	}

	/**
	 * When set, replaces the landscape texture dir in the default url delegate.
	 */
	public String dir = null;
	/**
	 * Dispatched with null whenever the stored load error changes.
	 */
	public EventDispatcher onChange = new EventDispatcher();
	/**
	 * When non-null, the default url delegate uses it for every season, so all seasons map to one
	 * url.
	 */
	public String debugSeasonId;
	/**
	 * Season whose tree is currently held; myLoadingSeasonId is non-null only while a load is
	 * outstanding.
	 */
	private String mySeasonId = null;
	private String myLoadingSeasonId = null;
	private String myClimateId = null;
	private SpriteLoadTask mySeasonLoadTask;
	private Exception mySeasonLoadError;
	private String mySeasonUrl;
	protected SpriteTree mySeasonSpriteTree;
	private String myLoadingSeasonUrl;

	public SeasonBook (String name) {
		this(name, null);
	}
	
	public SeasonBook (String name, String dir) {
		super(name, dir);
		myIsAutoContentContainer = false;
	}
	
	/**
	 * Cancels any outstanding load and disposes the held tree.
	 */
	protected void doDispose() {
		if (mySeasonLoadTask != null) {
			mySeasonLoadTask.cancel();
			mySeasonLoadTask = null;
		}
		if (mySeasonSpriteTree != null) {
			mySeasonSpriteTree.dispose();
			mySeasonSpriteTree = null;
		}
	}

	/**
	 * Uses the day's season at preload time; the tree is only recorded by onSeasonPreload and is
	 * shown later by doAttach.
	 */
	protected void doContributePreloadTask (CompositeTask task, YoStage stage) {
		String seasonId = stage.getModel().momentModel.day.getSeasonId();
		
		if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getModel().momentModel);
		
		mySeasonLoadTask = createSeasonLoadTask(stage, seasonId);
		mySeasonLoadTask.onFinishCallback = onSeasonPreload;
		
		// Stored so onSeasonPreload can commit them as current.
		myLoadingSeasonId = seasonId;
		myLoadingSeasonUrl = getSeasonUrlForId(seasonId);
		
		task.add(mySeasonLoadTask, true);
	}
	
	protected void doInit() {
	}
	
	protected void doStart() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) {
			DebugLog.logSevere("SeasonBook, model change event when not attached");
			return;
		}
		// Only a full change or a day change can alter the season.
		if (!delta.all && !delta.day) return;
		onPossibleSeasonChange();
	}
	
	protected void doAttach() {
		// With no tree, as after a failed or cancelled preload, nothing is shown. Otherwise the
		// tree is attached and the season is rechecked, since the day may have changed while
		// detached.
		if (mySeasonSpriteTree == null) return;
		if (mySeasonSpriteTree.getRoot() == null) {
			throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + mySeasonId + ", path=" + myPath);
		}
		attachSeason();
		onPossibleSeasonChange();
	}

	protected void doDetach() {
		detachSeason();
	}
	
	/**
	 * The tree root becomes both a child of this part's display object and its content container;
	 * the subclass hook runs before the landscape is invalidated and reapplied.
	 */
	private void attachSeason() {
		DisplayContainer root = mySeasonSpriteTree.getRoot();
		DisplayContainer dob = (DisplayContainer)getDob();
		dob.addChild(root);
		
		setContentContainer(root);
		
		doAfterAttachSeason();
		
		getLandscape().invalidate();
		getLandscape().apply();
	}
	
	private void detachSeason() {
		// The hook runs while content is still attached; without content only the hook runs.
		doBeforeDetachSeason();
		if (myContentContainer != null) {
			DisplayContainer dob = (DisplayContainer)getDob();
			dob.removeChild(myContentContainer);
			setContentContainer(null);
		}
	}
	
	protected void doAfterAttachSeason() {
		
	}
	
	protected void doBeforeDetachSeason() {
		
	}
	
	/**
	 * Display objects come from the current season's tree, so they are available only while
	 * attached and loaded.
	 */
	protected DisplayObject createDobForKey(String key) {
		if (!myIsAttached) throw new RuntimeException("SeasonBook is not attached");
		if (mySeasonSpriteTree == null) throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
		return mySeasonSpriteTree.createDob(key);
	}

	public boolean hitTestPoint(float x, float y) {
		return false;
	}

	//#############################
	//PRIVATE
	//##############################
	
	private void onPossibleSeasonChange() {
		// Compares against the loading id when a load is in flight, otherwise against the current
		// id. Example: current "summer", loading "autumn", model "autumn" means no change, and the
		// load continues.
		String seasonId = stageModel.momentModel.day.getSeasonId();
		boolean different;
		if (myLoadingSeasonId != null) {
			different = !ExceptionUtil.equal(myLoadingSeasonId, seasonId);
		} else {
			different = !ExceptionUtil.equal(mySeasonId, seasonId);
		}
		if (!different) return;
		
		String seasonUrl = getSeasonUrlForId(seasonId);
		
		// The url comes from the id before climate adjustment; seasons sharing a url, such as
		// under debugSeasonId, cause no reload. Back at the shown season, a load under way is
		// cancelled.
		if (ExceptionUtil.equal(mySeasonUrl, seasonUrl)) {
			if (myLoadingSeasonId != null) mySeasonLoadTask.cancel();
			return;
		}
		
		// Stored so onSeasonLoad can commit it as current.
		myLoadingSeasonUrl = seasonUrl;
		
		requestSeasonLoad(seasonId);
	}
	
	/**
	 * A request for the id already loading is ignored, and a different id cancels the outstanding
	 * task first. Every return of onSeasonLoad calls notifyOnSeasonLoadFinish, pairing with the
	 * start notice sent here.
	 */
	private void requestSeasonLoad (String seasonId) {
		
		if (myLoadingSeasonId != null) {
			if (ExceptionUtil.equal(myLoadingSeasonId, seasonId)) return;
			if (!ExceptionUtil.equal(myLoadingSeasonId, seasonId)) {
				mySeasonLoadTask.cancel();
				DebugLog.logDebug("Season loading cancelled, myLoadingSeasonId=" + myLoadingSeasonId + ", seasonId=" + seasonId);
			}
		}
		myLoadingSeasonId = seasonId;
		mySeasonLoadTask = createSeasonLoadTask(myLandscape.getYoStage(), seasonId);
		mySeasonLoadTask.onFinishCallback = onSeasonLoad;
		myLandscape.notifyOnSeasonLoadStart();
		mySeasonLoadTask.start();
	}
	
	/**
	 * Unless cancelled, commits the loading id and url as current, stores the error, and keeps the
	 * tree only on success. Loading state is cleared either way, and onChange fires after all
	 * state is updated.
	 */
	private Task.OnFinishCallback onSeasonPreload = new Task.OnFinishCallback() {
		public void onFinish(TaskResult result) {
			boolean fireEvent = false;
			if (!mySeasonLoadTask.isCancelled()) {
				mySeasonId = myLoadingSeasonId;
				mySeasonUrl = myLoadingSeasonUrl;
				
				Exception error = mySeasonLoadTask.getError();
				if (mySeasonLoadError != error) {
					mySeasonLoadError = error;
					fireEvent = true;
				}
				if (mySeasonLoadError == null) {
					mySeasonSpriteTree = mySeasonLoadTask.getSpriteTree();
				}
			}
			myLoadingSeasonId = null;
			mySeasonLoadTask = null;
			if (fireEvent) {
				onChange.dispatch(null);
			}
		}
	};
	
	private Task.OnFinishCallback onSeasonLoad = new Task.OnFinishCallback() {
		public void onFinish(TaskResult result) {
			// The loaded id and url are read before the loading fields are cleared, so a new
			// request can start from inside handlers.
			SpriteLoadTask loadTask = (SpriteLoadTask)result.getTask();
			
			String loadedSeasonId = myLoadingSeasonId;
			String loadedSeasonUrl = myLoadingSeasonUrl;
			
			myLoadingSeasonId = null;
			myLoadingSeasonUrl = null;
			mySeasonLoadTask = null;
			
			if (loadTask.isCancelled()) {
				myLandscape.notifyOnSeasonLoadFinish(loadTask);
				return;
			}
			mySeasonId = loadedSeasonId;
			mySeasonUrl = loadedSeasonUrl;
			// As in the preload, the error is recorded and onChange fires when it changes.
			Exception error = loadTask.getError();
			if (mySeasonLoadError != error) {
				mySeasonLoadError = error;
				onChange.dispatch(null);
			}
			// A failed load keeps the shown tree.
			if (error != null) {
				DebugLog.logSevere("SeasonBook.onSeasonLoad(), error=" + error);
				myLandscape.notifyOnSeasonLoadFinish(loadTask);
				return;
			}
			
			if (mySeasonId == null) {
				DebugLog.logSevere("SeasonBook, mySeasonId is null, skipped, this=" + this);
				myLandscape.notifyOnSeasonLoadFinish(loadTask);
				return;
			}
			
			// When detached, the loaded tree replaces the old one and is shown by the next doAttach.
			if (!myIsAttached) {
				if (mySeasonSpriteTree != null) mySeasonSpriteTree.dispose();
				mySeasonSpriteTree = loadTask.getSpriteTree();
				myLandscape.notifyOnSeasonLoadFinish(loadTask);
				return;
			}
			
			// Detaching first takes the old root out of the display object before its tree is
			// disposed.
			detachSeason();
			
			if (mySeasonSpriteTree != null) {
				mySeasonSpriteTree.dispose();
			}
			
			mySeasonSpriteTree = loadTask.getSpriteTree();
			
			// A load that reports no error but yields no tree is treated as fatal.
			if (mySeasonSpriteTree == null) throw new RuntimeException("spriteTree is null, loadedSeasonId=" + mySeasonId);

			attachSeason();
			
			myLandscape.notifyOnSeasonLoadFinish(loadTask);
		}
	};

	private String getSeasonUrlForId (String seasonId) {
		return delegateSeasonToUrl.get(seasonId);
	}

	/**
	 * Maps the season id onto the current climate, if one is set
	 */
	private String adjustSeasonIdToClimate (String seasonID) {
		// Without a climate the id passes through, and a null reflection keeps the original id.
		if (myClimateId == null) return seasonID;
		String s = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, myClimateId, seasonID);
		if (s != null) seasonID = s;
		return seasonID;
	}
	
	/**
	 * Only load tasks see the climate-adjusted id; urls in onPossibleSeasonChange are built from
	 * the unadjusted id.
	 */
	private SpriteLoadTask createSeasonLoadTask (YoStage stage, String seasonId) {
		seasonId = adjustSeasonIdToClimate(seasonId);
		return delegateSeasonToLoadTask.create(stage.getRenderer(), seasonId);
	}
	
	/**
	 * Affects only load tasks created afterward; it does not trigger a reload.
	 */
	public void setClimateId (String id) {
		myClimateId = id;
	}

	/**
	 * The last stored error, or null after a successful load.
	 */
	public Exception getSeasonLoadError () {
		return mySeasonLoadError;
	}

}
