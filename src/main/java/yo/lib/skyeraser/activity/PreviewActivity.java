/*
 * Shows a sky preview bitmap and lets the user drag across it to pick an hour, tinting the image
 * with the colour returned for that hour. Once the stage is ready, the bitmap reaches handler, and
 * handleMessage either passes it to onPreviewAvailable or closes the activity on error.
 * onPreviewAvailable inflates the frame, then after layout sets the scroll rate and touch listener
 * and asks setLocalHour for a colour. HourScrollController then reports each drag to update, which
 * stores the hour and asks for a new colour that colorCallback applies on the UI thread.
 */
package yo.lib.skyeraser.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import rs.lib.locale.LocaleManager;
import yo.lib.R;
import yo.lib.skyeraser.tasks.TaskQueue;
import yo.lib.skyeraser.gesture.HourScrollController;
import yo.lib.skyeraser.util.ClassNames;
import yo.lib.skyeraser.util.Logger;

public class PreviewActivity extends EraserActivity implements Handler.Callback, Observer {

    private ViewGroup previewContainer;
    private View container;

    private ImageView previewView;
    /**
     * Static, so the chosen hour also carries over to later instances in the same process; -1
     * means no hour has been picked.
     */
    private static float selectedHour = -1;
    private HourScrollController scrollController;

    public PreviewActivity() {
        super(R.layout.preview_layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Only the up button is handled, and it simply finishes; any other item returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            handled = false;
            Log.w(getClass().getCanonicalName(), "Unsupported app bar element!");
            break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(LocaleManager.translate("Preview"));
        }

        previewContainer = (ViewGroup) findViewById(R.id.preview_container);
        container = findViewById(R.id.container);

        scrollController = new HourScrollController(this);
        scrollController.addObserver(this);

        // On recreation the hour written by onSaveInstanceState is read back, with -1 when it is
        // absent.
        if (savedInstanceState != null) {
            selectedHour = savedInstanceState.getFloat("selected_hour", -1);
        }
    }

    @Override
    protected void onStageReady() {
        // This runs on the thread that finishes the loader, so a non-null result goes to handler as
        // MESSAGE_BITMAP_SAVED too. Otherwise the result arrives on handler as MESSAGE_BITMAP_SAVED
        // (bitmap) or MESSAGE_BITMAP_ERROR (failure).
        Bitmap preview = TaskQueue.loadBitmap(this, "preview", handler);
        if (preview != null) {
            handler.obtainMessage(TaskQueue.MESSAGE_BITMAP_SAVED, preview).sendToTarget();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the container to measure and lay out again for the new configuration.
        container.requestLayout();
    }

    private int getHorizonLevel() {
        // Falls back to 0 when there is no intent or no EXTRA_HORIZON_LEVEL, the key that
        // createIntent writes.
        return getIntent() != null ? getIntent().getIntExtra("EXTRA_HORIZON_LEVEL", 0) : 0;
    }

    public static Intent createIntent(Context context, int horizonLevel, String landscapeUri) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra("EXTRA_HORIZON_LEVEL", horizonLevel);
        intent.putExtra("extra_preview_image_uri", landscapeUri);
        return intent;
    }

    public void onPreviewAvailable(final Bitmap bitmap) {
        Logger.logVerbose("PreviewActivity", "onPreviewAvailable");

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.view_preview_frame, previewContainer, true);
        previewView = (ImageView) previewContainer.findViewById(R.id.preview_view);
        previewView.setImageBitmap(bitmap);

        // The new view's size is known once it has been laid out, which happens before this post.
        previewView.post(new Runnable() {
            @Override
            public void run() {
                // Starts the image shifted down by its own width and slides it up to its laid-out
                // place over 300 ms while alpha goes to 1.
                previewView.setTranslationY(previewView.getWidth());
                previewView.animate().setDuration(300).translationY(0).alpha(1)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                // Example: a 1000 px container, a 600 px preview and a horizon level of 50 give
                // 1000 - 600 + 50 = 450.
                int horizon = container.getHeight() - previewView.getHeight() + getHorizonLevel();

                // the preview bitmap spans 12 hours of sky
                scrollController.setPixelsPerHour(bitmap.getWidth() / 12f);
                // Drags pick an hour only from here on: before it the rate is unset and the preview
                // is missing.
                container.setOnTouchListener(scrollController);

                setBoundsAndHorizon(0, 0, container.getWidth(), container.getHeight(), horizon);
            }
        });
        // An hour of 0 or less counts as unset and the current local hour is used, so a picked
        // hour of exactly 0 is replaced as well.
        setLocalHour(selectedHour > 0 ? selectedHour : getLocalHour(), colorCallback);
    }

    private ColorCallback colorCallback = new ColorCallback() {
        @Override
        public void onColor(final int color) {
            // The filter is applied through runOnUiThread so the view is only touched on the UI
            // thread, whichever thread calls onColor.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With an add value of 0 the filter only multiplies each RGB channel by the
                    // matching channel of color.
                    LightingColorFilter colorFilter = new LightingColorFilter(color, 0);
                    previewView.setColorFilter(colorFilter);
                }
            });
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof HourScrollController) {
            if (data instanceof Float) {
                // Drags report a Float hour in [0, 24); keeping it in selectedHour lets
                // onSaveInstanceState store it.
                selectedHour = (Float) data;
                setLocalHour(selectedHour, colorCallback);
            } else {
                Log.wtf(TAG, "Unsupported data type received: " + ClassNames.getSimpleClassName(data));
            }
        } else {
            Log.wtf(TAG, "Unknown observable type: " + ClassNames.getSimpleClassName(observable));
        }
    }

    private static final String TAG = PreviewActivity.class.getSimpleName();

    private final Handler handler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case TaskQueue.MESSAGE_BITMAP_SAVED:
            // preview bitmap is ready
            onPreviewAvailable((Bitmap) msg.obj);
            break;
        case TaskQueue.MESSAGE_BITMAP_ERROR:
            // preview could not be loaded
            Toast.makeText(this, "Failed to load preview!", Toast.LENGTH_LONG).show();
            // With no preview there is nothing to show, so the activity closes after the toast.
            finish();
            break;
        default:
            Log.wtf(TAG, "Unsupported message type: " + msg.what);
            // Returning false lets the Handler's own handleMessage see the messages this callback
            // does not know.
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("selected_hour", selectedHour);
    }

}
