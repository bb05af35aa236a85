/*
 * Welcome step for a new photo that offers to erase its sky or to skip that. The button and the
 * forward menu item both launch step 8. The skip link instead fills in a default name and horizon
 * and completes the step at once. Behind the prompt a tutorial video loops: when the video surface
 * is created, a background thread prepares the player from an asset and sizes the surface to the
 * fitted image. It then posts to the UI handler to apply that size and start playback, and onStop
 * releases a playing player.
 */
package yo.lib.skyeraser.ui.fragment;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.DebugLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ExceptionUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.ui.view.LinkableTextView;
import yo.lib.stage.landscape.LandscapeInfo;

public class NewPhotoWelcomeFragment extends BaseEraserFragment implements SurfaceHolder.Callback, View.OnClickListener,
        LinkableTextView.OnLinkClickListener {

    private ImageView beforeImage;
    private SurfaceView videoSurface;
    private MediaPlayer videoPlayer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);

        beforeImage = (ImageView) view.findViewById(R.id.image_before);
        videoSurface = (SurfaceView) view.findViewById(R.id.surface_view);
        // With this callback, surfaceCreated starts the video once the surface exists; the player
        // needs that surface as its display.
        videoSurface.getHolder().addCallback(this);

        Button nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setText(LocaleManager.translate("Erase the sky"));
        nextButton.setOnClickListener(this);
        LinkableTextView link = (LinkableTextView) view.findViewById(R.id.link);
        String skip = LocaleManager.translate("Skip");
        // The whole "Skip" text is the link, and clicks on it arrive in onLinkClick.
        link.setLinkedText(skip, skip);
        link.setListenerForText(skip, this);
        TextView prompt = (TextView) view.findViewById(R.id.label_prompt);
        prompt.setText(LocaleManager.translate("If you erase the sky, we can replace it with the live sky of YoWindow."));
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.forward) {
            openEraserStep();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("New landscape");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            openEraserStep();
        }
    }

    private void openEraserStep() {
        getStepLauncher().launch(8);
    }

    @Override
    protected void goToNextStep() {
        super.goToNextStep();
        super.getNavigator().finish(8);
    }

    @Override
    public void onLinkClick(View view, String text) {
        // Skipping keeps the photo as it is, so defaults are filled in before completeStep(true).
        prepareLandscape(getPhotoData());

        completeStep(true);
    }

    /**
     * Fills in a default name and horizon level for a photo that is saved without erasing the sky.
     */
    private void prepareLandscape(PhotoData photoData) {
        LandscapeInfo info = photoData.landscapeInfo;
        Uri photoUri = photoData.sourcePhotoUri;
        // Lower-casing and turning "jpeg" into "jpg" lets one suffix test catch .jpg, .JPG, .jpeg
        // and .JPEG; for example, "IMG_01.JPEG" becomes "img_01.jpg".
        String fileName = photoUri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");

        String baseName = "landscape";
        if ("content".equalsIgnoreCase(photoUri.getScheme())) {
            baseName = PhotoImporter.queryDisplayName(getActivity(), photoUri, baseName);
        }

        // A .jpg or .png file name wins over the content display name, so "img_01.jpg" gives the
        // base name "img_01". Other names keep the queried display name, or "landscape" for URIs
        // that are not content URIs.
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
            baseName = fileName.substring(0, fileName.length() - 4);
        }
        // -1 means no horizon was set yet; default to the middle of the photo
        if (info.getHorizonLevel() == -1) {
            // Half the decoded height times sampleSize gives a level in full-resolution pixels;
            // with a height of 1001 and sampleSize 2, integer division gives 500 * 2 = 1000.
            info.setHorizonLevel(photoData.photoBitmap.getHeight() / 2 * photoData.sampleSize);
        }
        String uniqueName = new PhotoImporter(getActivity()).getUniqueName(baseName, 1);
        info.setName(uniqueName);
        info.setHasSky(false);
    }

    /**
     * Runs on the thread started in surfaceCreated; only applying the layout and starting playback
     * are posted to the UI thread.
     */
    private void startTutorialVideo() {
        videoPlayer = new MediaPlayer();
        videoPlayer.setDisplay(videoSurface.getHolder());

        try {
            AssetFileDescriptor fd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
            videoPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // the player keeps its own copy of the descriptor
            fd.close();
            videoPlayer.prepare();
        } catch (IOException e) {
            DebugLog.logErrorWithStack(ExceptionUtil.getStackTrace(e));
            // On a read or prepare failure the player is dropped, so onStop skips it and the
            // surface keeps its layout size.
            videoPlayer = null;
            return;
        }

        // Size the video surface to match the fitted bounds of the "before" image
        Drawable drawable = beforeImage.getDrawable();
        final int w = drawable.getIntrinsicWidth();
        final int h = drawable.getIntrinsicHeight();
        RectF srcRect = new RectF();
        final RectF dstRect = new RectF();
        srcRect.set(0, 0, w, h);
        dstRect.set(0, 0, beforeImage.getWidth(), beforeImage.getHeight());
        Matrix matrix = new Matrix();
        // CENTER scales uniformly, so values[0] and values[4], the x and y scale, are equal. A
        // 400x300 drawable in an 800x800 view scales by 2, and the surface becomes 800x600.
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        float[] values = new float[9];
        matrix.getValues(values);
        final ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
        params.height = (int) (h * values[4]);
        params.width = (int) (w * values[0]);

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                videoSurface.setLayoutParams(params);
                videoPlayer.setLooping(true);
                videoPlayer.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Preparing the player reads and parses the asset, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTutorialVideo();
            }
        }).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onStop() {
        if (videoPlayer != null) {
            try {
                // Release is tried only while the player reports playing, and any exception there
                // is ignored, so super.onStop is always reached.
                if (videoPlayer.isPlaying()) {
                    videoPlayer.release();
                }
            } catch (Exception e) {

            }
        }
        super.onStop();
    }
}
