/*
 * Shows square thumbnails for gallery items, loading them off the main thread. lazyImageLoad first
 * checks the LruCache set through setCache; on a miss it runs this view's AsyncTask. The task
 * reads an existing .thumbnail file, or builds a thumbnail from a zip archive holding photo.jpg
 * and mask.png, or from a separate photo and mask file, and blends the mask over the photo. The
 * result is cached under its path and shown on the view, but a task replaced by a newer request
 * only caches its result. setCache must be called before any load, and archive loads also use
 * setLandscapeThumbDir and setActivity.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.DebugLog;
import rs.lib.bitmap.BitmapDecoder;

import yo.lib.skyeraser.util.Logger;
import rs.lib.util.StreamUtil;

public class LazyImageView extends AppCompatImageView {

    private LruCache<String, Bitmap> cache;
    private String landscapeThumbDir;
    private WeakReference<Activity> activityRef;
    /**
     * An AsyncTask can be executed only once, so this instance is used for the first request and
     * lazyImageLoad swaps in a fresh one after it has started.
     */
    private AsyncTask<String, Void, Map.Entry<String, Bitmap>> loadTask = getLoadTask();
    private static final String LOG_TAG = "LazyImageView";

    public LazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lazyImageLoad(String file, int thumbDimension){
        lazyImageLoad(file, null, thumbDimension);
    }

    public void lazyImageLoad(String file, String maskFile, int thumbDimension){
        Log.d(getClass().getCanonicalName(), "Try load file: " + file);

        Bitmap thumb = cache.get(file);

        if (cache != null && thumb != null) {
            setImageBitmap(thumb);
        } else {
            AsyncTask.Status status = loadTask.getStatus();

            // A PENDING task has never run and is reused as is. cancel(false) lets a running
            // decode finish, so its bitmap goes to onCancelled and is cached but never shown in a
            // view that now wants another file.
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.FINISHED) {
                loadTask.cancel(false);
                loadTask = getLoadTask();
            }

            // The size travels as a string and is parsed back in doInBackground, so 128 becomes
            // "128" and then 128 again.
            loadTask.execute(file, maskFile, String.valueOf(thumbDimension));

        }
    }

    private AsyncTask<String, Void, Map.Entry<String, Bitmap>> getLoadTask() {
        return new AsyncTask<String, Void, Map.Entry<String, Bitmap>>() {

            @Override
            protected void onPostExecute(Map.Entry<String, Bitmap> result){
                super.onPostExecute(result);
                // The image is cached and shown only when both the key and the bitmap are present.
                if (result.getKey() != null && result.getValue() != null) {
                    Logger.logVerbose(LOG_TAG, "Put file thumb to cache. Key: " + result.getKey());

                    String filename = result.getKey();

                    cache.put(filename, result.getValue());


                    setImageBitmap(result.getValue());
                } else {
                    DebugLog.logErrorWithStack("thumb key or value is null, skipped");
                }
            }

            // A superseded task still stores its finished thumbnail so that a later request for
            // the same file hits the cache. It does not touch the view.
            @Override
            protected void onCancelled(Map.Entry<String, Bitmap> result) {
                if (result != null && result.getKey() != null && result.getValue() != null) {
                    cache.put(result.getKey(), result.getValue());
                }
            }

            @Override
            protected Map.Entry<String, Bitmap> doInBackground(String... params) {
                Map.Entry<String, Bitmap> result;

                // The parameters arrive in the order used by execute: path, mask path (possibly
                // null), size.
                String filePath = params[0];
                File file = new File(filePath);
                String maskFilePath = params[1];
                int thumbDimension = Integer.parseInt(params[2]);

                // Without a separate mask file the path points to a zip archive holding photo.jpg and mask.png
                boolean archiveMode = maskFilePath == null;

                // Archive thumbnails sit under landscapeThumbDir, so "a.zip" with dir "/t" gives
                // "/t/a.zip.thumbnail". Otherwise the thumbnail sits next to the photo.
                File thumbFile = (archiveMode) ?
                        new File(landscapeThumbDir + File.separator + filePath + ".thumbnail") :
                        new File(filePath + ".thumbnail");

                // An existing thumbnail file is decoded as is, with no mask compositing and no
                // resizing.
                if (!thumbFile.exists()) {
                    Bitmap photo = null, mask = null;

                    if (archiveMode) {
                        ZipInputStream zis = null;
                        try {
                            zis = new ZipInputStream(new FileInputStream(file));

                            ZipEntry ze;

                            // Other entries are skipped. closeEntry in the finally block moves on
                            // to the next entry even if decoding throws, and a later entry with
                            // the same name replaces the earlier bitmap.
                            while ((ze = zis.getNextEntry()) != null) {
                                try {
                                    switch (ze.getName()) {
                                        case "photo.jpg":
                                            photo = streamToThumb(zis, thumbDimension);
                                            break;
                                        case "mask.png":
                                            mask = streamToThumb(zis, thumbDimension);
                                            break;
                                    }
                                } finally {
                                    zis.closeEntry();
                                }
                            }
                        } catch (IOException e) {
                            // Bitmaps decoded before the error are kept, so a photo without its
                            // mask can still be returned.
                            e.printStackTrace();
                        } finally {
                            StreamUtil.close(zis);
                        }

                    } else {
                        // extractThumbnail centre-crops and scales to a thumbDimension square, so
                        // the photo and the mask line up when the mask is drawn at the origin.
                        photo = ThumbnailUtils
                                .extractThumbnail(BitmapFactory.decodeFile(filePath),
                                        thumbDimension, thumbDimension);
                        if (maskFilePath != null) {
                            mask = ThumbnailUtils
                                    .extractThumbnail(BitmapFactory.decodeFile(maskFilePath),
                                            thumbDimension, thumbDimension);
                        }
                    }


                    if (mask != null && photo != null){
                        // A photo already at the thumbnail's size is the immutable decode itself; Canvas
                        // needs a mutable copy to draw on.
                        if (!photo.isMutable()) {
                            photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        Canvas canvas = new Canvas(photo);
                        Paint paint = new Paint();
                        // 180 out of 255 leaves the mask about 70% opaque, so the photo shows
                        // through.
                        paint.setAlpha(180);
                        canvas.drawBitmap(mask, 0f, 0f, paint);
                    }

                    // When either bitmap is missing, the photo is returned unblended or as null,
                    // which onPostExecute then skips.
                    result = new AbstractMap.SimpleImmutableEntry<>(file.toString(), photo);
                } else {
                    result = new AbstractMap.SimpleImmutableEntry<>(file.toString(), BitmapFactory.decodeFile(thumbFile.getPath()));
                }

                return result;
            }
        };
    }

    private Bitmap streamToThumb(InputStream stream, int thumbDimension) throws IOException {

        // Decodes the current zip entry only, because the stream is the shared ZipInputStream
        // positioned by getNextEntry.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(BitmapDecoder.decodeStream(activityRef.get(), stream), thumbDimension, thumbDimension);
        // Replaces an immutable result with a mutable copy and recycles the original, so the later
        // Canvas blend can draw on it without a second copy.
        if (!thumb.isMutable()) {
            Bitmap copy = thumb.copy(Bitmap.Config.ARGB_8888, true);
            thumb.recycle();
            thumb = copy;
        }
        return thumb;
    }

    /**
     * Lets callers show a placeholder while a load is pending.
     */
    public void setTempImage(Bitmap temp) {
        setImageBitmap(temp);
    }

    /**
     * Required before lazyImageLoad, which reads the cache on every call. The same cache can be
     * shared across views.
     */
    public void setCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    /**
     * Used only for archive loads, to place .thumbnail files.
     */
    public void setLandscapeThumbDir(String landscapeThumbDir) {
        this.landscapeThumbDir = landscapeThumbDir;
    }

    /**
     * Held weakly so the view does not keep the Activity alive. It is read only when decoding zip
     * entries.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
