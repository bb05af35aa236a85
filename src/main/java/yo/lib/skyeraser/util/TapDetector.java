/*
 * Decides whether a touch movement was small enough to count as a tap, using twice the system's
 * scaled touch slop as the radius. Detection starts enabled only for apps targeting an SDK above
 * Lollipop MR1 and can be switched with setEnabled.
 */
package yo.lib.skyeraser.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class TapDetector {

	public interface Callback {
	}

	public static class DefaultCallback implements Callback {
	}

	private final Handler handler;

	private int pressCount = 0;

	private boolean enabled;

	private final Callback callback;

	private int touchSlop;

	private int doubleTapSlop;

	public TapDetector(Context context, Callback callback) {
		this(context, callback, null);
	}

	public TapDetector(Context context, Callback callback, Handler handler) {
		this.callback = callback;

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
		// Two millimetres converted to pixels for the display's density.
		doubleTapSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2, context.getResources().getDisplayMetrics());
		this.handler = handler;

		if (context.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
			setEnabled(true);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * A touch that moved (dx, dy) in all is a tap when detection is on and it stayed within the slop.
	 */
	public boolean isTap(float dx, float dy) {
		// Squares are compared to avoid a square root; with a slop of 32, a move of (20, 20) gives
		// 800, within 1024, so it is a tap.
		return enabled && dx * dx + dy * dy <= touchSlop * touchSlop;
	}
}
