/*
 * Picks an image or landscape file through a system chooser and turns the result into a landscape
 * id for a PictureListener. The owning activity calls startPick, receives the result under
 * requestCode and passes it to onPictureResult. Paths ending in .ywlj or .yla are reported
 * unchanged. Any other URI is decoded, scaled down toward the screen size, saved as a JPEG in the
 * photo folder on external storage, and reported as picture. followed by the file name.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.AndroidSetup;
import rs.lib.DebugLog;
import rs.lib.util.StreamUtil;
import yo.lib.AppPaths;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.system.gallery.LandscapeGallery;

public class PictureImporter {

	public interface PictureListener {

		void onPictureImported(String landscapeId);

	}

	private Activity activity;
	private PictureListener listener;
	
	/**
	 * Request code for startActivityForResult; set it before startPick so the activity can match
	 * the result.
	 */
	public int requestCode = 0;

	public PictureImporter(Activity context) {
		this.activity = context;
	}

	public void reset() {
		
	}
	
	public void startPick() {
		launchChooser();
	}

	/**
	 * The chooser lists apps that handle ACTION_PICK on external images, with the LandscapeGallery
	 * activity added as an extra entry through EXTRA_INITIAL_INTENTS when PhotoImporter finds
	 * landscape files.
	 */
	private void launchChooser() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<Intent> intentList = new ArrayList<Intent>();
		PhotoImporter helper = new PhotoImporter(activity);
		if (helper.hasLandscapeFiles()) {
			Intent galleryIntent = new Intent(activity, LandscapeGallery.class);
			intentList.add(galleryIntent);
		}
		Intent chooserIntent;
		chooserIntent = Intent.createChooser(pickIntent, "Select Source");
		Parcelable[] intents = intentList.toArray(new Parcelable[intentList.size()]);

		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		activity.startActivityForResult(chooserIntent, requestCode);
	}

	/**
	 * resultCode is only logged, so callers pass results they have already checked as RESULT_OK. A
	 * null intent or a null URI imports nothing.
	 */
	public void onPictureResult(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Uri imageUri = data.getData();
		DebugLog.logDebug("AppController.onPictureSelected(), resultCode=" + resultCode);
		if (imageUri != null) {
			String name = imageUri.getPath();
			if (name.endsWith(".ywlj") || name.endsWith(".yla")) {
				importLandscape(imageUri);
			}
			else {
				importPhoto(imageUri);
			}
		}
	}

	private void importLandscape(Uri landscapeUri) {
		notifyListener(landscapeUri.getPath());
	}

	private void importPhoto(Uri imageUri) {
		InputStream i;
		try {
			i = activity.getContentResolver().openInputStream(imageUri);
		} catch (FileNotFoundException e) {
			Toast.makeText(activity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
			DebugLog.logException(e);
			return;
		}
		// try to decode only the bounds
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first decode reads only the header; marking the stream, wrapped in a buffer if
		// needed, lets reset rewind it for the full decode within 1048576 bytes read.
		if (!i.markSupported()) {
			i = new BufferedInputStream(i);
		}
		i.mark(1048576);
		BitmapFactory.decodeStream(i, null, opts);
		int bitmapWidth = opts.outWidth;
		int bitmapHeight = opts.outHeight;
		int screenWidth = AndroidSetup.getScreenWidth();
		int screenHeight = AndroidSetup.getScreenHeight();

		// calculate insample size to get a bitmap which occupy as less memory
		// as possible
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Integer ratios of image size to screen size. Example: a 4000 by 3000 photo on a 1080 by
		// 1920 screen gives max(3, 1) = 3, which BitmapFactory rounds down to 2; an image smaller
		// than the screen gives 0, which it treats as 1.
		options.inSampleSize = Math.max(bitmapWidth / screenWidth, bitmapHeight / screenHeight);
		try {
			i.reset();
		} catch (IOException e) {
			DebugLog.logException(e);
		}
		Bitmap bitmap = BitmapFactory.decodeStream(i, null, options);
		StreamUtil.close(i);

		if (bitmap == null) {
			Toast.makeText(activity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
		} else {
			File photoDir = new File(Environment.getExternalStorageDirectory()
					+ "/" + AppPaths.photoFolder + "/");
			photoDir.mkdirs();
			// A random UUID name gives each import its own file; the landscape id reported is
			// picture. followed by that name.
			String photoId = UUID.randomUUID().toString() + ".jpg";
			File destFileName = new File(photoDir, photoId);
			String path = destFileName.getAbsolutePath();
			try {
				saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, path);
			} catch (IOException e) {
				// Nothing was imported: the listener is not notified.
				Toast.makeText(activity.getBaseContext(), "Can't import photo", Toast.LENGTH_SHORT).show();
				bitmap.recycle();
				return;
			}
			bitmap.recycle();
			notifyListener("picture." + photoId);
		}
	}

	private void notifyListener(String landscapeId) {
		if (listener != null) {
			listener.onPictureImported(landscapeId);
		}
		
	}

	/**
	 * A false return from compress becomes an IOException, and the stream is closed either way.
	 */
	protected void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (!bitmap.compress(format, quality, out)) {
				throw new IOException("Can't write " + path);
			}
			out.flush();
		} finally {
			out.close();
		}
		DebugLog.logDebug("Picture imported to file, path: \"" + path + "\"");
	}

	public void setListener(PictureListener listener) {
		this.listener = listener;		
	}

	/**
	 * Only .yla counts here, while onPictureResult also accepts .ywlj.
	 */
	public boolean isLandscapeFile(Intent pendingResult) {
		Uri uri = pendingResult.getData();
		return uri.getPath().endsWith(".yla");
	}

}
