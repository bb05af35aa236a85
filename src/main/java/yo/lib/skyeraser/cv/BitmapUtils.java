package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.PhotoData;

public class BitmapUtils {

    /**
     * The loaded photo scaled to fit a square of the given side, kept as the photo's thumbnail;
     * null before the photo is loaded.
     */
    public static Bitmap createThumbnail(PhotoData photoData, int side) {
        Bitmap photo = photoData.photoBitmap;
        if (photo == null) {
            return null;
        }
        float scale = Math.min((float) side / photo.getWidth(), (float) side / photo.getHeight());
        photoData.thumbnail = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                Math.max(1, Math.round(photo.getHeight() * scale)), true);
        return photoData.thumbnail;
    }
}
