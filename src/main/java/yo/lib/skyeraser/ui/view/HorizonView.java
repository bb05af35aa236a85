/*
 * Shows the photo bitmap fitted into a centered band of the view and lets the user drag a horizon
 * line over it. The area below the line is shaded and a bubble drawable marks the line. The
 * horizon is stored in full-resolution pixels, while drawing and touch work on the downsampled
 * bitmap, so values are divided or multiplied by sampleSize at each crossing. imageMatrix maps
 * bitmap to view and inverseMatrix maps back; both are rebuilt by setPhotoData and on every size
 * change. setPhotoData must be called before touch events arrive, because onTouchEvent reads
 * photoData without checking it.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.nav.TouchMapper;
import yo.lib.skyeraser.util.RectUtils;

public class HorizonView extends View {

	private PhotoData photoData;
	private Paint fillPaint;
	private Drawable bubbleDrawable;

	// allocated temp fields
	private Rect            viewBounds   = new Rect();
	private RectF           imageRect    = new RectF();
	private Rect            tempRect     = new Rect();
	private RectF           scaledRect   = new RectF();
	private float[]         touchPoint   = new float[2];
	private Matrix          imageMatrix  = new Matrix();
	private Matrix          inverseMatrix  = new Matrix();
	/**
	 * Becomes true on the first drag that moves the level and is never cleared in this class.
	 */
	private boolean         horizonChanged;

	public HorizonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPhotoData(PhotoData photoData) {
		this.photoData = photoData;
		// A level of 0 counts as unset and is replaced with half the photo height. Levels are in
		// full-resolution pixels, so the mask height is scaled by sampleSize.
		if (this.photoData.landscapeInfo.getHorizonLevel() == 0) {
			// initialize horizon level to half of bitmap height
			this.photoData.landscapeInfo.setHorizonLevel(this.photoData.photoBitmap.getHeight() / 2 * this.photoData.sampleSize);
		}
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
		bubbleDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
		if (bubbleDrawable != null) {
			// The callback lets the drawable ask this view to redraw when its state changes.
			bubbleDrawable.setCallback(this);
		}
		updateMatrices();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrices();
	}

	private void updateMatrices() {
		if (photoData != null) {
			Bitmap b = photoData.photoBitmap;
			int width = b.getWidth();
			int height = b.getHeight();
			// 5dp of horizontal padding on each side of the band.
			int inset     = LayoutUtils.convertDipToPixels(getContext(), 5);
			// The band is three quarters of the view height, centered vertically; with an
			// 800px-tall view it spans y 100 to 700.
			float layoutHeight = getHeight() * 3f / 4;
			viewBounds.set(inset, (int) ((getHeight() - layoutHeight) / 2), getWidth() - inset, getHeight() - (int) ((getHeight() - layoutHeight) / 2));
			imageRect.set(0, 0, width, height);
			scaledRect.set(viewBounds);
			RectUtils.fitRectInside(this.imageRect, this.scaledRect);
			RectF src = new RectF();
			src.set(0, 0, width, height);
			// CENTER scales uniformly, so the whole bitmap fits inside scaledRect without
			// distortion and is centered in it.
			imageMatrix.setRectToRect(src, scaledRect, Matrix.ScaleToFit.CENTER);
			// Kept so touches in view coordinates can be mapped back to bitmap pixels.
			imageMatrix.invert(inverseMatrix);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (photoData != null) {
			Bitmap b = photoData.photoBitmap;
			int width = b.getWidth();
			int height = b.getHeight();
			// Converts the stored full-resolution level to a bitmap row, e.g. level 1200 with
			// sampleSize 2 gives row 600; falls back to mid-height when unset.
			int horizon = photoData.landscapeInfo.isHorizonLevelSet() ? photoData.landscapeInfo.getHorizonLevel() / photoData.sampleSize : height / 2;
			canvas.save();
			// With the matrix applied, the bitmap and the shaded rectangle are both drawn in
			// bitmap pixel coordinates.
			canvas.concat(imageMatrix);
			canvas.drawBitmap(b, 0, 0, null);
			canvas.drawRect(0, horizon, width, height, fillPaint);
			canvas.restore();
			// The bubble is drawn after restore, in unscaled view coordinates, so the horizon row
			// is mapped into view space first.
			touchPoint[0] = 0; touchPoint[1] = horizon;
			imageMatrix.mapPoints(touchPoint);
			horizon = (int) touchPoint[1];
			int bubbleHeight = bubbleDrawable.getIntrinsicHeight();
			int bubbleWidth = bubbleDrawable.getIntrinsicWidth();
			// Centers the bubble horizontally in the view and vertically on the horizon line.
			bubbleDrawable.setBounds((getWidth() - bubbleWidth) / 2, horizon - bubbleHeight / 2, (bubbleWidth + getWidth()) / 2, horizon + bubbleHeight / 2);
			bubbleDrawable.draw(canvas);
		}
	}

	public boolean isHorizonChanged() {
		return horizonChanged;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
		boolean success = false;
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			// Only y matters; it becomes a bitmap row through the inverse matrix.
			float[] touch = TouchMapper.mapTouch(inverseMatrix, motionEvent);
			int h = (int) touch[1];
			int level = photoData.photoBitmap.getHeight();
			// Clamps to the bitmap, e.g. with a 1000px-tall bitmap a y of -20 becomes 0 and 1050
			// becomes 1000.
			if (h < 0) h = 0; else if (h > level) h = level;
			// Scales back to full-resolution pixels before storing.
			level = h * photoData.sampleSize;
			if (level != photoData.landscapeInfo.getHorizonLevel()) {
				horizonChanged = true;
			}
			photoData.landscapeInfo.setHorizonLevel(level);
			invalidate();
			success = true;
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			success = true;
		}
		return success;
	}

}
