/*
 * Supplies the photo and import engine a load task reads, and receives the loaded photo back on
 * the handler's thread.
 */
package yo.lib.skyeraser.tasks;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;

public interface PhotoProvider {
    void setLoadedPhoto(PhotoData photoData);

    PhotoData getPhoto();

    PhotoImporter getEngine();
}
