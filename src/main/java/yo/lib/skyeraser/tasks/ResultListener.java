/*
 * Callbacks ResultHandler invokes after a photo load task succeeds or fails.
 */
package yo.lib.skyeraser.tasks;

import yo.lib.skyeraser.core.PhotoData;

public interface ResultListener {
    void onPhotoLoaded(PhotoData photoData);

    void onLoadFailed();
}
