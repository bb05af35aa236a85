/*
 * Runs tasks one at a time on a single background thread, started when the class initializes,
 * taking them oldest-first from a set guarded by its own monitor. A tagged task replaces any
 * pending task with an equal tag and moves to the back of the queue. Results return through
 * Handler messages. A static map keeps bitmaps handed to saveBitmap, so a following loadBitmap
 * returns that bitmap without reading the file.
 */
package yo.lib.skyeraser.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import rs.lib.util.StreamUtil;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;

public class TaskQueue {

    /**
     * MESSAGE_BITMAP_SAVED is also the code for a bitmap loaded by loadBitmap.
     */
    public static final int MESSAGE_PHOTO_OK = 2;

    public static final int MESSAGE_PHOTO_ERROR = 1;
    public static final int MESSAGE_BITMAP_SAVED = 3;
    public static final int MESSAGE_BITMAP_ERROR = 4;

    private static final String TAG = TaskQueue.class.getSimpleName();

    /**
     * Insertion order makes the oldest task run first, and membership uses TaggedTask equality.
     */
    private static final Set<TaggedTask> pendingTasks = new LinkedHashSet<>();
    /**
     * Read and written only by loadBitmap and saveBitmap on their callers' threads, never by the
     * worker.
     */
    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    private static final Thread worker = new Thread() {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                final TaggedTask task;
                synchronized (pendingTasks) {
                    // The loop rechecks emptiness after each wakeup, so spurious wakeups just wait
                    // again.
                    while (pendingTasks.isEmpty()) {
                        try {
                            Log.d(TAG, "Waiting for tasks");
                            pendingTasks.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Takes and removes the oldest task while holding the lock, then runs it
                    // outside the lock, so enqueue is not blocked during work.
                    Iterator<TaggedTask> iterator = pendingTasks.iterator();
                    task = iterator.next();
                    iterator.remove();
                }
                try {
                    Log.d(TAG, "Execute task: " + task);
                    task.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in task: " + task, e);
                }
            }
        }
    };

    static {
        worker.start();
    }

    public static void processPhoto(final PhotoProvider provider, final Handler handler) {
        // Untagged, so every call queues its own load. The copy is made before both bitmap sets
        // are recycled. An exception or a null result posts MESSAGE_PHOTO_ERROR.
        enqueue(new TaggedTask(null) {
            @Override
            public void run() {
                boolean success = false;
                PhotoImporter engine = provider.getEngine();
                PhotoData loadedPhoto = null;
                PhotoData photo = provider.getPhoto();

                try {
                    PhotoData photoCopy = new PhotoData(photo);
                    photo.recycleBitmaps();
                    photoCopy.recycleBitmaps();

                    loadedPhoto = engine.loadPhoto(photoCopy);
                    success = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (!success || loadedPhoto == null) {
                    handler.obtainMessage(MESSAGE_PHOTO_ERROR).sendToTarget();
                } else {
                    handler.obtainMessage(MESSAGE_PHOTO_OK, loadedPhoto).sendToTarget();
                }
            }
        });
    }

    public static Bitmap loadBitmap(final Context context, final String fileName, final Handler handler) {
        // remove makes each cache entry one-shot. On a hit, the bitmap is returned and nothing is
        // queued. On a miss, it returns null and later posts the decoded bitmap, which may itself
        // be null, or MESSAGE_BITMAP_ERROR if the file is missing.
        Bitmap bitmap = bitmapCache.remove(fileName);
        if (bitmap == null) {
            // The "load_" prefix keeps load tags distinct from save tags for the same file, so a
            // load never replaces a pending save, while repeated loads collapse into one.
            enqueue(new TaggedTask("load_" + fileName) {
                @Override
                public void run() {
                    InputStream in = null;
                    try {
                        in = context.openFileInput(fileName);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        handler.obtainMessage(MESSAGE_BITMAP_SAVED, bitmap).sendToTarget();
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can't read bitmap", e);
                        handler.sendEmptyMessage(MESSAGE_BITMAP_ERROR);
                    } finally {
                        StreamUtil.close(in);
                    }
                }
            });
        }
        return bitmap;
    }

    public static Bitmap saveBitmap(final Context context, final Bitmap bitmap, final String fileName) {
        // Returns the previously cached bitmap for this name, if any. The write is tagged with the
        // bare file name, so a newer save of the same name replaces a pending older one; PNG
        // ignores the quality value.
        Bitmap old = bitmapCache.put(fileName, bitmap);
        enqueue(new TaggedTask(fileName) {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    StreamUtil.close(out);
                }
            }
        });
        return old;
    }

    private static void enqueue(TaggedTask task) {
        synchronized (pendingTasks) {
            // Removing before adding moves a replaced task to the end; notify wakes the single
            // worker.
            if (pendingTasks.contains(task)) {
                Log.d(TAG, "Replace task: " + task);
                pendingTasks.remove(task);
            }
            pendingTasks.add(task);
            pendingTasks.notify();
        }
    }

}
