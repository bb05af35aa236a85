/*
 * Maps a touch event's view x,y through the given matrix into a new two-element array; HorizonView
 * passes its inverse image matrix to get bitmap coordinates.
 */
package yo.lib.skyeraser.ui.nav;

import android.graphics.Matrix;
import android.view.MotionEvent;

public class TouchMapper {

	public static float[] mapTouch(Matrix imageMatrix, MotionEvent motionEvent) {
		float touch[] = new float[2];
		touch[0] = motionEvent.getX();
		touch[1] = motionEvent.getY();
		imageMatrix.mapPoints(touch, touch);
		return touch;
	}

}
