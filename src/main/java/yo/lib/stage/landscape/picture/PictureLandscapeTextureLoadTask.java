/*
 * Loads the picture landscape's photo and optional mask into a texture. doStart reads both either
 * from a .yla zip archive or from separate file paths, then always calls finish. When the task
 * succeeded, doFinish cuts the mask out of an ARGB copy of the photo, feathers the edges with
 * applyBlur, checks free memory and gives the bitmap to the base texture. On the zip path
 * readPhoto decodes a downsampled photo and sets the public scale field, which
 * PictureSeasonLoadTask copies onto its sprite tree.
 */
package yo.lib.stage.landscape.picture;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.AndroidSetup;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.display.TextureLoadTask;
import rs.lib.display.Texture;
import rs.lib.task.TaskResult;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.MemoryUtil;
import rs.lib.util.StreamUtil;

import yo.lib.skyeraser.core.provider.ZipEntryProvider;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.stage.landscape.LandscapeInfo;

public class PictureLandscapeTextureLoadTask extends TextureLoadTask {
	/**
	 * Ratio of decoded photo width to original width; only readPhoto changes it, so it stays 1 on
	 * the file-path branch.
	 */
	public float scale = 1.0f;
	private static final int DUMMY_BLUR_FACTOR = 2;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private final LandscapeInfo myLandscapeInfo;


	protected PictureLandscapeTextureLoadTask (Texture baseTexture, LandscapeInfo landscapeInfo) {
		super(baseTexture);
		myLandscapeInfo = landscapeInfo;
	}

    @Override
    protected void doStart () {
		// A .yla suffix means the directory URL is a zip archive holding photo.jpg and mask.png.
		if (myLandscapeInfo.getDirUrl().endsWith(".yla")) {
			InputStream is = null;
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(myLandscapeInfo.getDirUrl());
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()){
				    ZipEntry entry = entries.nextElement();
				    String name = entry.getName();
				    // Entries are handled in archive order, so readMask receives the decoded photo
				    // only if photo.jpg comes before mask.png in the archive.
				    switch (name) {
				    	case "photo.jpg":
				    		is = zipFile.getInputStream(entry);
				    		myPictureBitmap = readPhoto(is);
				    		break;
				    	case "mask.png":
				    		ZipEntryProvider maskEntry = new ZipEntryProvider(entry, zipFile);
				    		myMaskBitmap = PhotoImporter.readMask(myPictureBitmap, maskEntry, 0);
				    		break;
				    }
				    // Each photo stream is closed right after decoding and cleared, so the finally
				    // block has nothing left to close twice.
				    if (is != null) {
				    	is.close();
				    	is = null;
				    }
				}
			} catch (IOException e) {
				// The error is reported here, but control still reaches the finish() call at the
				// end of doStart.
				errorFinish(e);
			} finally {
				StreamUtil.close(is);
				StreamUtil.close(zipFile);
			}
		} else {
			String photoUrl = myLandscapeInfo.getPhotoUrl();
			String maskUrl = myLandscapeInfo.getMaskUrl();
			if (photoUrl != null) {
				myPictureBitmap = BitmapFactory.decodeFile(photoUrl);
			}
			// decodeFile returns null on failure, so this covers both a missing photo URL and an
			// undecodable file; the mask is still decoded afterwards.
			if (myPictureBitmap == null) {
				errorFinish(new Exception("picture bitmap not found"));
			}
			if (maskUrl != null) {
				myMaskBitmap = BitmapFactory.decodeFile(maskUrl);
			}

		}
		finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void doFinish(TaskResult result) {
    	super.doFinish(result);
		// Failed or cancelled loads leave the base texture unchanged.
		if (isCancelled() || myError != null) {
			return;
		}
		// setHasAlpha below requires API level 12 (HONEYCOMB_MR1).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			throw new RuntimeException("Transparent bitmap loading is not supported on Android 3.1 and less");
		}
		Bitmap bitmap = myPictureBitmap;
			boolean applyMask = myMaskBitmap != null;
			if (applyMask) {
				// Copying gives a mutable ARGB_8888 bitmap that can take alpha; the decoded
				// original is recycled at once so only one full-size copy stays alive.
				bitmap = myPictureBitmap.copy(Bitmap.Config.ARGB_8888, true);
				myPictureBitmap.recycle();
				bitmap.setHasAlpha(true);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				Paint paint = new Paint();
				// DST_OUT clears the photo's alpha wherever the mask is opaque, turning masked
				// areas transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
				applyBlur(bitmap, DUMMY_BLUR_FACTOR);
				myMaskBitmap.recycle();
				myMaskBitmap = null;
				double availableMb = MemoryUtil.getAvailableMemoryMb();
				// The division is integer arithmetic before widening to double, so 2000x1500 gives
				// 12,000,000 / 1,048,576 = 11, not 11.44.
				double sizeMb = bitmap.getWidth()*bitmap.getHeight()*4/1048576L;
				DebugLog.logDebug("availableMemoryMb=" + availableMb + ", pixelBufferMb=" + sizeMb
						+ "\nbitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight()
						+ ", requiredMb=" + sizeMb + "\navailableMb=" + availableMb);
				// 1 extra MB is kept in reserve
				if (sizeMb + 1 > availableMb) {
					bitmap.recycle();
					myError = new Exception("Not enough memory"
							+ "\navailableMb=" + availableMb
							+ ", maxMb=" + MemoryUtil.getMaxMemoryMb()
							+ ", requiredMb=" + sizeMb
							+ "\nbitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight()
							+ ", display.width=" + AndroidSetup.getDisplayWidth() + ", display.height=" + AndroidSetup.getDisplayHeight());
					// The message is stored in myError before it is thrown, so the task's error
					// describes the memory shortfall.
					throw new RuntimeException(myError);
				}
			}
		myBaseTexture.setBitmap(bitmap);
		bitmap.recycle();
    }
    
    /**
     * Shrinking by quality and scaling back up gives a blurred copy, which SRC_OVER draws onto the
     * bitmap to soften alpha edges. The saved original is then drawn with SRC_ATOP, which restores
     * the original colours while keeping the softened alpha. With quality 2 and width 1001, the
     * copy is only 1000 wide, so the last column receives no blurred pixels.
     */
    private void applyBlur(Bitmap bitmap, int quality) {
    	Bitmap original = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	Bitmap small = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / quality, bitmap.getHeight() / quality, true);
    	Bitmap dummy = Bitmap.createScaledBitmap(small, small.getWidth() * quality, small.getHeight() * quality, true);
    	small.recycle();

    	Canvas c = new Canvas();
    	Paint p = new Paint();
    	c.setBitmap(bitmap);
    	
    	c.drawBitmap(dummy, 0,0,p);
    	dummy.recycle();
    	
    	p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    	c.drawBitmap(original, 0, 0, p);
    	original.recycle();
	}

    private Bitmap readPhoto (InputStream is) throws IOException {
    	// 1 MiB is the mark read limit; the reset below only works if the bounds-only decode reads
    	// no more than this.
    	final int DIMEN_MAX = 1024*1024;
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	if (!is.markSupported()) {
    		is = new BufferedInputStream(is);
    	}
    	is.mark(DIMEN_MAX);
    	Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
    	
		int displayWidth = AndroidSetup.getDisplayWidth();
		int displayHeight = AndroidSetup.getDisplayHeight();
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		BitmapFactory.Options bo = new BitmapFactory.Options();
		// The ratio uses the image width against the larger display side; a 4000-wide photo on a
		// 1920x1080 display gives round(2.08) = 2, which is passed to getSampleSize.
		bo.inSampleSize = ExceptionUtil.getSampleSize(Math.round((float) imageWidth/Math.max(displayWidth, displayHeight)));
		DebugLog.logDebug("NEW PHOTO OPTIONS, Display: " + displayWidth + " : " + displayHeight +
				" Image: " + imageWidth + " : " + imageHeight + " sSize: " + bo.inSampleSize);

		is.reset();
		bitmap = BitmapFactory.decodeStream(is, null, bo);
		if (bitmap == null) {
			throw new IOException("Can't load photo");
		} else {
			Matrix matrix = new Matrix();
			// With an identity matrix over the full source rectangle, no scaling or rotation is
			// applied.
			Bitmap compact = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

			DebugLog.logDebug("NEW PHOTO, Dimensions " + compact.getWidth() + " : " + compact.getHeight());
			// For example, a 4000-wide photo decoded at 2000 wide gives scale 0.5.
			scale = (float)compact.getWidth()/imageWidth;
			return compact;
		}
    }

	/**
	 * Queries the content resolver for the Uri's orientation column and returns 0 for a null Uri,
	 * a null cursor or an empty result.
	 */
	public int getOrientation(Uri selectedImage) {
		int orientation = 0;
		if (selectedImage == null)
			return orientation;
		final String[] orientationColumn = { "orientation" };
		final Cursor cursor = SystemContext.getInstance().getContext().getContentResolver().query(selectedImage, orientationColumn, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(orientationColumn[0]);
			orientation = cursor.getInt(columnIndex);
			cursor.close();
		} else {
			if (cursor != null) cursor.close();
			return 0;
		}
		return orientation;
	}

	/**
	 * Each create call builds a new load task for the same texture and landscape info.
	 */
	public static class Builder extends TextureLoadTask.TaskBuilder {
		private final Texture myTexture;
		private LandscapeInfo myLandscapeInfo;

		public Builder(Texture texture, LandscapeInfo landscapeInfo) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
		}

		@Override
		public TextureLoadTask create() {
			return new PictureLandscapeTextureLoadTask(myTexture, myLandscapeInfo);
		}
	}
}
