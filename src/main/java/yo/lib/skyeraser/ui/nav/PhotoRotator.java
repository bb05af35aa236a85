/*
 * Adds 90 to the provider's photo orientation, wrapping only values above 360, so 270 becomes 360
 * and then 90.
 */
package yo.lib.skyeraser.ui.nav;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.tasks.PhotoProvider;

public class PhotoRotator {

	public static void rotatePhoto(PhotoProvider photoProvider) {
		PhotoData photoData = photoProvider.getPhoto();
		photoData.orientation += 90;
		if (photoData.orientation > 360) {
			photoData.orientation -= 360;
		}
	}

}
