/*
 * Vertical LinearLayout that inflates its own content into itself and uses tinted copies of one
 * frame drawable as its background. Callers switch between the normal and pressed frames with the
 * two public methods. The layout intercepts every touch, so its children never see touch events,
 * and its own touch listener passes each event on to the view's onTouchEvent.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import yo.lib.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

	private Drawable normalFrame;
	private Drawable pressedFrame;

	public TransientNotification(Context context) {
		super(context);
		setupFrame();
	}

	public TransientNotification(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setupFrame();
	}

	public TransientNotification(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupFrame();
	}

	private void setupFrame() {
		setOrientation(VERTICAL);
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transient_notification, this, true);
		setOnTouchListener(this);
		Drawable original = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
		// Each frame is a new drawable from the shared constant state, wrapped so the two can
		// carry different tints.
		normalFrame = DrawableCompat.wrap(original.getConstantState().newDrawable());
		DrawableCompat.setTint(normalFrame, 0xFF555555);
		pressedFrame = DrawableCompat.wrap(original.getConstantState().newDrawable());
		DrawableCompat.setTint(pressedFrame, 0xFF4E0C14);
		ViewCompat.setBackground(this, normalFrame);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claims every touch event for this layout instead of its child views.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the event continue to the view's own onTouchEvent.
		return false;
	}

	public void applyPressedBackground() {
		ViewCompat.setBackground(this, pressedFrame);
	}

	public void restoreBackground() {
		ViewCompat.setBackground(this, normalFrame);
	}
}
