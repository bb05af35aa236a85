package yo.host.control;

import rs.lib.DebugLog;
import rs.lib.display.Container;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadManager;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Shows a wait screen while tasks added through addTask run. startSignal fires when the first task
 * is added, and finishSignal fires after the screen fades out with no child tasks left.
 */
public class WaitScreenController {
	private Container stage;
	private WaitScreen waitScreen;
	private CompositeTask task;
	private EventListener taskFinishListener = new EventListener() {

		public void onEvent(Event event) {
			// The finish event must arrive on this controller's thread. checkThread asserts that
			// before anything is posted.
			ThreadController handler = ThreadManager.getInstance().getThreadController();
			handler.checkThread();
			// Deferred over several posts, then fade out if no child tasks remain
			handler.post(new Runnable() {

				public void run() {
					handler.post(new Runnable() {

						public void run() {
							handler.post(new Runnable() {

								public void run() {
									// stop() may have disposed the screen between the finish event
									// and this post.
									if (!waitScreen.isDisposed()) {
										// A task added during the deferral keeps the screen up.
										if (task.getChildren().size() == 0) {
											waitScreen.fadeOut(finishCallback);
										}
									}
								}
							});
						}
					});
				}
			});
		}

	};

	private WaitScreen.FinishCallback finishCallback = new WaitScreen.FinishCallback() {

		public void onFinish(boolean isCompleted) {
			if (isCompleted) {
				// notifyFinish runs only while running, so each start signal is paired with a
				// single finish signal.
				if (running) {
					notifyFinish();
				}
			}
		}
	};

	public EventDispatcher startSignal = new EventDispatcher();
	public EventDispatcher finishSignal = new EventDispatcher();
	public String name = "empty";
	private boolean running = false;
	private EventListener landscapeLoadListener = new EventListener() {

		public void onEvent(Event event) {
			// Each new task on the stage's monitor is shown with an instant fade-in, unless it has
			// already finished by the time the post runs.
			Task landscapeTask = stage.getTaskMonitor().getTask();
			waitScreen.getThreadController().post(new Runnable() {

				public void run() {
					if (!landscapeTask.isFinished()) {
						addTask(landscapeTask, true);
					}
				}
			});
			landscapeTask.onFinishSignal.add(new EventListener() {

				public void onEvent(Event event) {
					landscapeTask.onFinishSignal.remove(this);
				}
			});
		}
	};

	public WaitScreenController(Container stage) {
		this.stage = stage;
		WaitScreen screen = new WaitScreen();
		screen.fadeIntervalSec = 0.3f;
		screen.setLocationManager(Host.getInstance().getModel().getLocationManager());
		screen.setVisible(true);
		screen.invalidate();
		this.waitScreen = screen;
	}

	/**
	 * start() must be called before addTask, otherwise addTask logs and drops the task. A fresh
	 * watcher composite is created on every start.
	 */
	public void start() {
		task = new CompositeTask();
		task.setName("WatcherTask, " + name);
		task.setWatcher(true);
		task.onFinishSignal.add(taskFinishListener);
		waitScreen.setTask(task);

		stage.getTaskMonitor().onNewTask.add(landscapeLoadListener);
	}

	public void stop() {
		waitScreen.dispose();
		stage.getTaskMonitor().onNewTask.remove(landscapeLoadListener);
		if (task != null) {
			task.onFinishSignal.remove(taskFinishListener);
			task = null;
		}
	}

	/**
	 * Tasks that are already finished are ignored. With instantFadeIn the screen appears at once
	 * and the task is added and started now. Otherwise the task is added and started only when
	 * fadeIn completes, and is skipped if by then it was cancelled or already running; with no
	 * other task watched, the skip fades the screen out and the finish signal follows.
	 */
	public void addTask(final Task task, boolean instantFadeIn) {
		if (this.task == null) {
			DebugLog.logErrorWithStack("myWatcherTask is null");
			return;
		}
		if (task.isFinished()) {
			return;
		}
		if (!running) {
			notifyStart();
		}
		if (instantFadeIn) {
			waitScreen.instantFadeIn();
			this.task.add(task);
			if (!task.isRunning()) {
				task.start();
			}
		} else {
			WaitScreen.FinishCallback callback = new WaitScreen.FinishCallback() {

				public void onFinish(boolean isCompleted) {
					if (!isCompleted) {
						return;
					}

					// A skipped task leaves the start signal unanswered unless the screen fades out
					// when nothing else is watched.
					if (task.isCancelled()) {
						fadeOutIfIdle();
						return;
					}
					if (task.isRunning()) {
						fadeOutIfIdle();
						return;
					}
					// The screen is expected to be fully opaque when fade-in completes. Any other
					// alpha is only logged.
					if (waitScreen.getAlpha() != 1) {
						DebugLog.logErrorWithStack("unexpected condition");
					}
					WaitScreenController.this.task.add(task);
					task.start();
				}
			};
			waitScreen.fadeIn(callback);
		}
	}

	private void fadeOutIfIdle() {
		if (task != null && task.getChildren().size() == 0 && !waitScreen.isDisposed()) {
			waitScreen.fadeOut(finishCallback);
		}
	}

	private void notifyStart() {
		if (running) {
			DebugLog.logSevere("WaitScreenController.onStart(), already running, name=" + name);
			return;
		}
		running = true;
		startSignal.dispatch(null);
	}

	private void notifyFinish() {
		if (!running) {
			DebugLog.logSevere("WaitScreenController.onFinish(), not running, name=" + name);
			return;
		}
		running = false;
		finishSignal.dispatch(null);
	}

	public WaitScreen getWaitScreen() {
		return waitScreen;
	}

	public boolean isRunning() {
		return running;
	}

}
