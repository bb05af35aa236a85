/*
 * Turns touches on the photo into marks on the sky mask that PhotoData keeps. showPhotoData builds
 * the working state: a mutable mask that replaces PhotoData's, a composite of the photo under the
 * translucent mask, the two erasers and the view-to-photo matrix. onTouch maps each event to photo
 * pixels through that matrix's inverse and collects the stroke in the marker. On release it calls
 * erase, whose tap region or brush stamps (the stamps reported back through onPathStarted and
 * notifyChanged) land on the mask. refresh then rebuilds the composite, which the view's
 * background drawable paints through the matrix.
 */
package yo.lib.skyeraser.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import rs.lib.AndroidSetup;
import rs.lib.locale.LocaleManager;
import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.editor.EditorListener;
import yo.lib.skyeraser.core.path.ErasePath;
import yo.lib.skyeraser.core.path.ObservablePathListener;
import yo.lib.skyeraser.cv.ColorKiller;
import yo.lib.skyeraser.cv.Eraser;
import yo.lib.skyeraser.marker.ColorMarkerPathDrawable;
import yo.lib.skyeraser.marker.CursorDrawable;
import yo.lib.skyeraser.ui.view.TransientNotification;
import yo.lib.skyeraser.util.FullscreenHelper;
import yo.lib.skyeraser.util.TapDetector;
import yo.lib.skyeraser.util.TouchMoveHelper;

/**
 * The erase-sky screen: the photo (PhotoData.photoBitmap) under its sky mask (PhotoData.skyMaskBitmap,
 * red where erased). A tap erases the touched colour's region around the finger (ColorKiller), a
 * drag marks a path that the colour brush (Eraser) erases on release, two fingers pan; a magnifier
 * shows the photo under the finger. Forward sends code 3, an existing landscape saved first.
 */
public class ResizeFragment extends BaseEraserFragment implements EditorListener, ObservablePathListener, View.OnTouchListener {

    private View eraseView;
    private TransientNotification hint;
    /**
     * photo is PhotoData's bitmap, mask the editable mask that PhotoData also holds after
     * showPhotoData, and shown the photo with the mask drawn over it, the bitmap both the screen
     * and the magnifier draw.
     */
    private Bitmap photo, mask, shown;
    private Canvas maskCanvas, shownCanvas;
    private ColorKiller colorKiller;
    private Eraser eraser;
    private ErasePath path;
    private ColorMarkerPathDrawable marker;
    private CursorDrawable cursor;
    private TouchMoveHelper moveHelper;
    private TapDetector tapDetector;
    /**
     * Maps photo pixels to view pixels; fit centres the photo in it, and it is handed to
     * TouchMoveHelper for two-finger panning.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Places the magnifier in the view's top-left or top-right corner; drawScreen picks the
     * corner.
     */
    private final Matrix cursorPlace = new Matrix();
    private final Paint maskPaint = new Paint();
    private final Paint redPaint = new Paint();
    /**
     * downX and downY hold the view position of ACTION_DOWN, to tell a tap from a stroke; touchX
     * holds the last view x, which picks the magnifier's side.
     */
    private float downX, downY, touchX;
    /**
     * panning turns on when a second finger lands, and stays on until the next ACTION_DOWN.
     */
    private boolean touching, panning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // At alpha 140 of 255 the photo shows through the mask in the composite.
        maskPaint.setAlpha(140);
        // SRC_IN with red keeps each source pixel's alpha but paints it red, so a tap's result
        // lands on the mask as red wherever its pixels are not transparent.
        redPaint.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.erase_sky_fragment, container, false);
        eraseView = view.findViewById(R.id.erase_view);
        hint = (TransientNotification) view.findViewById(R.id.erase_hint);
        ((TextView) hint.findViewById(R.id.transient_text)).setText(LocaleManager.translate("Tap the sky to erase it"));
        // The hint consumes all its touches, looking pressed between down and up, and disappears
        // on release.
        hint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    hint.applyPressedBackground();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    hint.restoreBackground();
                    hint.setVisibility(View.GONE);
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FullscreenHelper.setFullscreen(getActivity(), (ViewGroup) getView(), true, true);
    }

    @Override
    public void onPause() {
        FullscreenHelper.setFullscreen(getActivity(), (ViewGroup) getView(), false, true);
        super.onPause();
    }

    /**
     * Works on a mutable mask of the photo's size, which becomes PhotoData's mask.
     */
    @Override
    public void showPhotoData(PhotoData loaded) {
        PhotoData photoData = getPhotoData();
        photo = photoData.photoBitmap;
        int w = photo.getWidth(), h = photo.getHeight();
        // A new mask is made so it is mutable and of the photo's size; any earlier mask, of
        // whatever size, is scaled into it.
        mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(mask);
        if (photoData.skyMaskBitmap != null) {
            maskCanvas.drawBitmap(photoData.skyMaskBitmap, null, new Rect(0, 0, w, h), null);
        }
        // PhotoData now holds the very bitmap this screen draws into, so edits reach it without a
        // copy.
        photoData.skyMaskBitmap = mask;
        shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        shownCanvas = new Canvas(shown);

        // ColorKiller gets a quarter of the photo's longer side: 1000 for a 4000x3000 photo.
        colorKiller = new ColorKiller(Math.max(w, h) / 4);
        colorKiller.setSourceBitmap(photo);
        colorKiller.setResultBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        // The brush is a tenth of the longer side but at least 2: 400 for 4000x3000, and 2 for a
        // 15-pixel-wide photo, where 15 / 10 gives 1.
        int brush = Math.max(2, Math.max(w, h) / 10);
        eraser = new Eraser(brush);
        eraser.setPathListener(this);
        // The stroke marker is translucent yellow, sized from the brush: brush / 4 + 1 and brush,
        // so 101 and 400 for a 400 brush.
        marker = new ColorMarkerPathDrawable(brush / 4 + 1, brush, 0x80FFFF00);
        cursor = new CursorDrawable();
        cursor.setSourceBitmap(shown);
        cursor.setTransformMatrix(cursorPlace);
        cursor.setShowCrosshair(true);
        cursor.setCrosshairWidth(2);
        moveHelper = new TouchMoveHelper(matrix, this);
        tapDetector = new TapDetector(getActivity(), new TapDetector.DefaultCallback());

        // The view's background draws the whole screen, so invalidating eraseView is how a redraw
        // is asked for; it fills black first, so it reports itself opaque.
        eraseView.setBackground(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                drawScreen(canvas);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        });
        eraseView.setOnTouchListener(this);
        // Only a size change refits, and setRectToRect replaces the whole matrix, so a refit also
        // drops any pan.
        eraseView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                if (r - l != oldR - oldL || b - t != oldB - oldT) {
                    fit();
                }
            }
        });
        fit();
        refresh();
    }

    /**
     * Keeps the aspect ratio and centres: a 4000x3000 photo in a 1080x1920 view scales by
     * min(0.27, 0.64) = 0.27, giving 1080x810 at (1920 - 810) / 2 = 555 px from the top.
     */
    private void fit() {
        matrix.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                new RectF(0, 0, eraseView.getWidth(), eraseView.getHeight()), Matrix.ScaleToFit.CENTER);
    }

    /**
     * Drawing the photo first covers the previous overlay where the photo is opaque, so the mask
     * is never layered twice.
     */
    private void refresh() {
        shownCanvas.drawBitmap(photo, 0, 0, null);
        shownCanvas.drawBitmap(mask, 0, 0, maskPaint);
        eraseView.invalidate();
    }

    private void drawScreen(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(shown, matrix, null);
        // During a one-finger gesture, the marker is drawn in photo coordinates (hence the
        // concat), and the magnifier is drawn as well.
        if (touching && !panning) {
            canvas.save();
            canvas.concat(matrix);
            marker.draw(canvas);
            canvas.restore();
            // side is a fifth of AndroidSetup's screen size; the magnifier goes to the half away
            // from the finger, which is the top right when touchX is in the left half.
            int side = AndroidSetup.getScreenSize() / 5;
            cursorPlace.setTranslate(touchX < eraseView.getWidth() / 2 ? eraseView.getWidth() - side : 0, 0);
            cursor.setScaleMatrix(matrix);
            cursor.draw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Until showPhotoData has run there is nothing to erase; returning false on the down event
        // means the rest of the gesture is not delivered here.
        if (photo == null) {
            return false;
        }
        // p becomes the point in photo pixels: with scale 0.27 and a 555 px offset, view (540,
        // 960) maps back to photo (2000, 1500).
        float[] p = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The helper sees the down event so it can follow the gesture, then pauses,
                // because a single finger marks instead of panning.
                moveHelper.onTouchEvent(event);
                moveHelper.pause();
                downX = event.getX();
                downY = event.getY();
                touching = true;
                panning = false;
                marker.addPoint((int) p[0], (int) p[1]);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                panning = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panning) {
                    if (!moveHelper.isActive()) {
                        moveHelper.resume(event);
                    }
                    moveHelper.onTouchEvent(event);
                } else {
                    marker.addPoint((int) p[0], (int) p[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                moveHelper.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                List<Point> points = marker.getPathPoints(new Rect(0, 0, photo.getWidth(), photo.getHeight()));
                // Only a one-finger release erases, so a cancel or a pan leaves the mask alone; a
                // move TapDetector counts as a tap erases at the release point.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !panning) {
                    erase(tapDetector.isTap(event.getX() - downX, event.getY() - downY), (int) p[0], (int) p[1], points);
                }
                moveHelper.onTouchEvent(event);
                touching = false;
                break;
        }
        touchX = event.getX();
        cursor.setTouchPosition(p[0], p[1]);
        v.invalidate();
        return true;
    }

    /**
     * A tap erases the region of the touched colour, a stroke its marked points with the brush.
     */
    private void erase(boolean tap, int x, int y, List<Point> points) {
        if (tap) {
            // A tap outside the photo, such as on the black border, is ignored; getPixel would
            // throw there.
            if (x < 0 || y < 0 || x >= photo.getWidth() || y >= photo.getHeight()) {
                return;
            }
            // The colour is picked from the touched pixel before the region around that point is
            // erased.
            colorKiller.setPickedColor(photo.getPixel(x, y));
            colorKiller.eraseAt(x, y);
            maskCanvas.drawBitmap(colorKiller.getResultBitmap(), 0, 0, redPaint);
        } else {
            // All marked points are brushed as one path: the Eraser announces it through
            // onPathStarted, and notifyChanged draws each new stamp onto the mask.
            eraser.startPath();
            for (Point point : points) {
                eraser.eraseColor(photo, point.x, point.y);
            }
            eraser.stopPath();
        }
        // Any erase marks the screen changed, which decides whether Forward saves an existing
        // landscape.
        setChanged(true);
        hint.setVisibility(View.GONE);
        refresh();
    }

    @Override
    public void onPathStarted(ErasePath path) {
        this.path = path;
    }

    @Override
    public void notifyChanged() {
        path.drawLastStamp(maskCanvas);
    }

    /**
     * The move is accepted as given; only a redraw is needed to show the new pan.
     */
    @Override
    public Matrix applyMatrix(Matrix move) {
        eraseView.invalidate();
        return move;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.forward) {
            return super.onOptionsItemSelected(item);
        }
        // With a source photo URI, goToNextStep runs directly, without the save that completeStep
        // would make; otherwise completeStep saves only when something was erased.
        if (getPhotoData().hasSourcePhotoUri()) {
            goToNextStep();
        } else {
            completeStep(isChanged());
        }
        return true;
    }

    @Override
    protected void goToNextStep() {
        getStepListener().onStepFinished(3);
    }

    @Override
    protected String getTitleText() {
        return LocaleManager.translate("Erase the sky");
    }
}
