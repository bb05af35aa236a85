/*
 * Sets the horizon level of the PhotoData given through setPhotoData, which must be called before
 * loading. It takes the lowest row holding a non-zero sky-mask pixel, scaled by sampleSize.
 * Failing that, and only when no level is set yet, it uses half the photo bitmap height scaled the
 * same way; for example, height 600 and sampleSize 2 give 600.
 */
package yo.lib.skyeraser.loader.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.PhotoData;

public class HorizonLoader extends AsyncTaskLoader {

	private PhotoData photoData;

	public HorizonLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Object loadInBackground() {

		boolean horizonFound = findHorizonFromPixels();

		if (horizonFound == false && photoData.landscapeInfo.isHorizonLevelSet() == false) {
			int halfHeight = photoData.photoBitmap.getHeight() / 2;
			photoData.landscapeInfo.setHorizonLevel(halfHeight * photoData.sampleSize);
		}

		return null;
	}

	private boolean findHorizonFromPixels() {

		if (photoData.skyMaskBitmap != null) {
			Bitmap bitmap = photoData.skyMaskBitmap;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			Point horizon = new Point();
			for (int y = 0; y < height; y++) {

				for (int x = 0; x < width; x++) {
					int pixel = pixels[x + y * width];

					if (pixel != 0) {
						// keeps the last non-transparent pixel, i.e. the lowest row
						horizon.y = y;
						horizon.x = x;
					}

				}
			}

			// Row 0 counts as not found. A last non-zero pixel at row 150 with sampleSize 4 sets
			// 600.
			if (horizon.y != 0) {
				photoData.landscapeInfo.setHorizonLevel(horizon.y * photoData.sampleSize);
				return true;
			}
		}
		return false;
	}

	public void setPhotoData(PhotoData photoData) {
		this.photoData = photoData;
	}

}
