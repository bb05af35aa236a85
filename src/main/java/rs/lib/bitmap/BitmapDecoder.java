/*
 * Decodes an image stream into a Bitmap with ARGB_8888 as the preferred config, four bytes per
 * pixel. BitmapFactory returns null when the stream can't be decoded.
 */
package rs.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapDecoder {
    public static Bitmap decodeStream(Context context, InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(stream, null, options);
    }
}
