/*
 * Binds a YoStage to host-side settings and input once its landscape has loaded. attachLandscape
 * initializes the stage, applies fonts and settings, selects the landscape and subscribes up to
 * three listeners: landscape host events, parallax rotation changes and landscape settings
 * changes. detach unsubscribes them and clears the stage field, and the posted runnables check
 * that field before touching the stage. Subclasses supply the stage through createStage and the
 * display settings through applyDisplaySettings, while requestSleep and releaseSleep pause and
 * resume play through a nesting counter.
 */
package yo.host.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontManager;
import rs.lib.util.ExceptionUtil;

import yo.host.model.settings.ClientSettings;
import yo.host.model.settings.LandscapeSettings;
import yo.host.parallax.ParallaxHost;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;

public abstract class YoStageController {

	/**
	 * The refresh is posted to the stage's thread controller instead of running in the dispatching
	 * call, and is skipped if the stage is already gone.
	 */
	private EventListener stageUpdateListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (stage == null) {
				return;
			}
			stage.getThreadController().post(new Runnable() {

				@Override
				public void run() {
					// detach() may have cleared the stage since the post.
					if (stage != null) {
						applyAmelieSetting();
					}
				}
			});
		}
	};
	protected YoStage stage;
	/**
	 * Rotation updates are applied on the location's thread controller; the stage field is read
	 * when the event is dispatched, which is safe only because detach removes this listener before
	 * clearing the stage.
	 */
	private EventListener parallaxListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			stage.getModel().getLocation().getThreadController().post(new Runnable() {

				public void run() {
					// detach() may have cleared the stage and host controller since the post.
					if (stage != null && hostController != null) {
						applyParallax();
					}
				}
			});
		}
	};
	/**
	 * Only the openAlarmClock event type is acted on; others are logged and ignored.
	 * FLAG_ACTIVITY_NEW_TASK is added when the context is not an Activity, because Android
	 * requires it to start an activity from such a context.
	 */
	private EventListener hostEventListener = new EventListener() {
		@Override
		public void onEvent(Event eLocal) {
			LandscapeHostEvent e = (LandscapeHostEvent)eLocal;
			DebugLog.logDebug("onLandscapeHostEvent(), e.type=" + e.getType());
			Context context = SystemContext.getInstance().getContext();
			if (ExceptionUtil.equal(e.getType(), "openAlarmClock")) {
				if (DebugLog.simulateCrash) {
					throw new RuntimeException("Artificial exception");
				}
				Intent intent = new Intent(context, AlarmListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	};
	private ParallaxHost hostController;
	private boolean initialized;
	private int sleepCount = 0;

	/**
	 * Returns createStage's result without storing it in the stage field here.
	 */
	public YoStage obtainStage() {
		return createStage();
	}

	/**
	 * Expects the stage field to be set already. initialized records that the settings listener is
	 * being added, so detach removes it only in that case. A load error from the task is passed to
	 * the stage after selectLandscape, and a null landscape gets no host-event listener.
	 */
	public void attachLandscape(LandscapeLoadTask task) {
		initialized = true;
		YoStage stage = this.stage;
		stage.init();

		applyAmelieSetting();
		FontManager fontManager = stage.getRenderer().fontContext.getFontManager();
		FontStyleProvider fontStyles = new FontStyleProvider(fontManager);

		fontManager.styleProvider = fontStyles;
		stage.mediumFontStyle = fontStyles.getMediumFontStyle();
		stage.smallFontStyle = fontStyles.getSmallFontStyle();

		Landscape landscape = task.landscape;
		if (landscape != null) {
			landscape.onHostEvent.add(hostEventListener);
		}
		Exception error = task.getError();
		stage.selectLandscape(landscape);
		if (error != null) {
			stage.setLandscapeError(error);
		}
		if (hostController != null) {
			applyParallax();
			hostController.onRotationChange.add(parallaxListener);
		}
		LandscapeSettings.getInstance().onChange.add(stageUpdateListener);
	}

	public void detach() {
		if (stage != null && stage.getLandscape() != null) {
			stage.getLandscape().onHostEvent.remove(hostEventListener);
		}
		if (hostController != null) {
			hostController.onRotationChange.remove(parallaxListener);
			hostController = null;
		}
		if (initialized) {
			LandscapeSettings.getInstance().onChange.remove(stageUpdateListener);
		}
		stage = null;
	}

	private void applyAmelieSetting() {
		stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController()
				.setEnabled(ClientSettings.isAmelieEnabled());
		applyDisplaySettings();
	}

	protected abstract void applyDisplaySettings();

	/**
	 * Disabled parallax forces rotation (0, 0); enabled parallax copies the host rotation only
	 * while the stage plays, otherwise the last rotation stays.
	 */
	private void applyParallax() {
		Point2 value = hostController.getRotation();
		if (!stage.isParallaxEnabled()) {
			stage.setParallaxRotation(0, 0);
		} else if (stage.isPlay()) {
			stage.setParallaxRotation(value.x, value.y);
		}
	}

	/**
	 * Nested pause: each call raises sleepCount, and play stops when the count was not negative.
	 * Example: two requests give 2, the first releaseSleep leaves 1 and play stays off, the second
	 * gives 0 and play resumes.
	 */
	public void requestSleep() {
		if (sleepCount >= 0) {
			if (stage != null) {
				stage.setPlay(false);
			} else {
				DebugLog.logSevere("YoStageController.requestSleep(), YoStage missing");
			}
		}
		sleepCount++;

	}

	/**
	 * Expected on the stage's thread; a call from elsewhere is logged but still proceeds. A
	 * release with no request drives the count to -1, and the next requestSleep then only brings
	 * it back to 0 without pausing.
	 */
	public void releaseSleep() {
		if (stage != null && Thread.currentThread() != stage.thread) {
			DebugLog.logErrorWithStack("releaseSleep(), not GL thread");
		}
		sleepCount--;
		if (sleepCount <= 0) {
			if (stage != null) {
				stage.setPlay(true);
			} else {
				DebugLog.logSevere("YoStageController.releaseSleep(), YoStage missing");
			}

		}
	}

	public void setHostController(ParallaxHost hostController) {
		this.hostController = hostController;
	}

	protected abstract YoStage createStage();

	public YoStage getStage() {
		return stage;
	}

}
