/*
 * Moves this control vertically with an rs.lib.ui.Scroller that targets the control itself, and
 * reports the motion to the owning ScreenController. The scroller's start, scroll and finish
 * events drive three listeners. Start marks dragging. Each scroll step moves y and reports
 * progress. Finish compares the resting page with the saved top-page setting, stores any change on
 * the worker thread, and clears dragging. The scroll range is set by setPosition.
 */
package yo.app.panel;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.host.model.settings.ClientSettings;
import yo.host.model.settings.ViewSettings;

public class ScrollablePanel extends rs.lib.gui.Control {
	private final EventListener scrollListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			dragging = true;
			// Progress comes from the panel's current y, which positionListener keeps in step with
			// the scroller.
			float progress = toProgress(getY());
			// True whenever the scroller rests on a page other than index 0.
			boolean scrolling = !isAtTop();
			ScrollablePanel.this.owner.onScrollStart(progress, scrolling);
			onPosition.dispatch(null);
		}
	};
	private rs.lib.event.EventListener positionListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			float position = scroller.getPosition();
			applyPosition(position);
		}
	};
	
	private rs.lib.event.EventListener settleListener = new rs.lib.event.EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			owner.onScrollEnd();
			boolean homeShowing = isAtTop();
			// Settings are written only when the resting page differs from the saved one, so a
			// drag that returns to the same page stores nothing.
			if (ViewSettings.isTopPage() != homeShowing) {
				// A final copy lets the posted Runnable capture the value. The settings write runs
				// later on the worker thread, while the owner is invalidated at once below.
				final boolean atTopCopy = homeShowing;
				SystemContext.getInstance().worker.post(new Runnable() {
					@Override
					public void run() {
						ViewSettings.setTopPage(atTopCopy);
						if (atTopCopy) {
							ClientSettings.onTopPageSelected();
						} else {
							ClientSettings.onLowerPageSelected();
						}
					}
				});
				
				owner.invalidate();
			}
			dragging = false;
			onSettled.dispatch(null);
		}
	};
	
	public rs.lib.event.EventDispatcher onPosition = new rs.lib.event.EventDispatcher();
	public rs.lib.event.EventDispatcher onSettled = new rs.lib.event.EventDispatcher();
	private final ScreenController owner;
	private boolean dragging = false;
	private float progress = 0;
	protected rs.lib.ui.Scroller scroller;
	
	public ScrollablePanel(ScreenController owner) {
		this.owner = owner;
		setInteractive(true);
		
	    scroller = new rs.lib.ui.Scroller();
		scroller.setDirection("vertical");
		scroller.onStart.add(scrollListener);
		scroller.onScroll.add(positionListener);
		scroller.onFinish.add(settleListener);
		
		scroller.setContainMode(1);
		scroller.setAlignMode(2);
		// This range of 400 holds until the owner's layout calls setPosition with its own value.
		scroller.setRange(400);
		scroller.setStartOffset(0);
		scroller.setEndOffset(0);
		scroller.elastic = false;
		scroller.setTarget(this);
	}
	
	@Override
	protected void doDispose() {
		scroller.onStart.remove(this.scrollListener);
		scroller.onScroll.remove(this.positionListener);
		scroller.onFinish.remove(this.settleListener);
		scroller.dispose();
	}
	
	@Override
	public boolean hitTest(float x, float y) {
		return super.hitTest(x, y);
	}
	
	
	public void setPosition(float y) {
		// Sets the scroller's range, not this control's y. An unchanged value skips the scroller
		// update.
		if (scroller.getRange() == y) return;
		
		scroller.setRange(y);
		scroller.update();
	}
	
	private void applyPosition(float value) {
		// y is floored to whole pixels, while progress is computed from the unrounded value.
		super.setY((float)Math.floor(value));
		progress = toProgress(value);
		owner.onScrollProgress(progress);
	}
	
	public void resetScroll() {
		scroller.scrollTo(0f);
	}
	
	public rs.lib.ui.Scroller getScroller() {
		return scroller;
	}
	
	/**
	 * Translates y coordinate into progress in [0, 1]
	 */
	private float toProgress(float y) {
		// With range 400: y 0 gives 1, y -100 gives 1 - 0.25 = 0.75, and y -400 or lower clamps to
		// 0. A positive y clamps to 1.
		return 1 - Math.min(1, Math.max(0, -y / scroller.getRange()));
	}
	
	public boolean isDragging() {
		return dragging;
	}
	
	public boolean isAtTop() {
		return scroller.getPageIndex() == 0;
	}
}
