/*
 * Turns incoming intents and activity results into an ImportResult, then loads the chosen photo
 * and sky mask into PhotoData at a size that fits the display and the free heap. A new photo gets
 * a fresh picture LandscapeInfo with a random id, registered in LandscapeInfoCollection at once.
 * An existing landscape is read as JSON, from an entry inside a .yla zip or from a plain file.
 * loadPhoto then fills photoBitmap, photoBytes and skyMaskBitmap, taking the source URI, a .yla
 * zip or separate files. cameraUri is the one piece of shared state: createPhotoPickerIntent must
 * run on the same instance before a camera result is handled. readPhoto writes sampleSize on
 * uncropped loads and reads it back on cropped ones.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.DebugLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.DisplayUtil;
import rs.lib.util.StreamUtil;
import yo.lib.AppPaths;
import yo.lib.skyeraser.core.provider.StreamProvider;
import yo.lib.skyeraser.core.provider.UriStreamOpener;
import yo.lib.skyeraser.core.provider.UriStreamProvider;
import yo.lib.skyeraser.core.provider.ZipEntryProvider;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;

public class PhotoImporter {
	/** The URI scheme of an existing landscape file. */
	public static final String LANDSCAPE_SCHEME = "yowindow";

	/**
	 * File URI under the app camera folder that each capture activity is told to write its shot
	 * to. A new value is made on every createPhotoPickerIntent call.
	 */
	private Uri cameraUri;
	/**
	 * Used for content resolver queries, display size, the package manager and the external cache
	 * directory.
	 */
	private final Context context;

	public PhotoImporter(Context context) {
		this.context = context;
	}

	/**
	 * Returns a result whose valid flag stays false unless resultCode is RESULT_OK and requestCode
	 * is 100. Otherwise a camera result, a landscape-scheme URI or any other data URI chooses how
	 * it is filled.
	 */
	public ImportResult handleActivityResult(int requestCode, int resultCode, Intent intent) {
		ImportResult result = new ImportResult();

		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			result.valid = true;

			// A null intent is routed here too, because isCameraIntent counts it as a camera
			// result. The data then comes from cameraUri, not from the intent.
			if (isCameraIntent(intent)) {
				applyCameraResult(result);
			}
			else {
				Uri uri = intent.getData();
				if(uri == null) {
					result.valid = false;
				}
				else {
					String scheme = uri.getScheme();
					// The landscape scheme opens an existing landscape; any other scheme starts a
					// new picture landscape.
					if (LANDSCAPE_SCHEME.equals(scheme)) {
						loadLandscapeFromFile(result, uri);
					}
					else {
						createNewLandscape(uri, result);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Unlike handleActivityResult, there is no result or request code check: any intent with data
	 * is marked valid first and may be reset later by loadLandscapeFromFile.
	 */
	public ImportResult parseIntent(Intent intent) {
		ImportResult result = new ImportResult();

		Uri uri = intent.getData();
		if (uri == null) {
			result.valid = false;
		}
		else {
			result.valid = true;


			// A JPEG or PNG MIME type, or a .png, .jpg or .jpeg file name, starts a new landscape.
			// Everything else is treated as a landscape file.
			if(isImageIntent(intent) || hasImageExtension(intent)) {
				createNewLandscape(uri, result);
			}
			else {
				loadLandscapeFromFile(result, uri);
			}
		}

		return result;
	}

	/**
	 * The check is case-insensitive on the last path segment only. For example, a segment
	 * "IMG_1.JPG" becomes "img_1.jpg" and matches.
	 */
	private boolean hasImageExtension(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String path = uri.getLastPathSegment().toLowerCase();
			return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg");
		}
		return false;
	}

	public boolean isImageIntent(Intent intent) {
		String type = intent.getType();
		// Both tests are needed: "image/png" passes, "image/gif" fails the jpeg/png test, and a
		// non-image type containing "png" fails the prefix test.
		if (type != null && type.startsWith("image") && (type.contains("jpeg") || type.contains("png"))) {
			return true;
		}
		return false;
	}

	/**
	 * cameraUri is set only by createPhotoPickerIntent, and is null if that was never called on
	 * this instance. The shot starts a new landscape like a picked photo.
	 */
	private void applyCameraResult(ImportResult result) {
		createNewLandscape(cameraUri, result);
		result.fromCamera = true;
		result.newLandscape = true;
	}

	/**
	 * The new info is put into the shared collection before any photo is loaded. result.uri
	 * carries the source so the caller can load the picture later. valid is left as the caller set
	 * it.
	 */
	private void createNewLandscape(Uri uri, ImportResult result) {
		LandscapeInfo landscapeInfo = new LandscapeInfo();

		landscapeInfo.setType("picture");
		landscapeInfo.setId(UUID.randomUUID().toString());

		LandscapeInfoCollection.geti().put(landscapeInfo);
		result.newLandscape = true;
		result.landscapeInfo = landscapeInfo;
		result.uri = uri;
	}

	/**
	 * Returns the TITLE column of the first row. The default is kept when the query gives no
	 * cursor, no rows or no TITLE column.
	 */
	public static String queryDisplayName(Context context, Uri uri, String defaultDisplayName) {
		String displayName = defaultDisplayName;
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
				if (nameIndex >= 0) {
					displayName = cursor.getString(nameIndex);
				}
			}
			cursor.close();
		}
		return displayName;
	}

	/**
	 * Chooses by path suffix. A .yla path is streamed as a zip and searched for a JSON entry. Any
	 * other path is read directly as a JSON file. On success the info is registered and
	 * newLandscape is false. Every failure sets valid to false and leaves landscapeInfo as it was.
	 */
	public void loadLandscapeFromFile(ImportResult result, Uri uri) {
		String path = uri.getPath();
		if (path.endsWith(".yla")) {

			InputStream zipInputStream = null;
			try {
				zipInputStream = UriStreamOpener.open(context, uri);
				if (zipInputStream == null) {
					result.valid = false;
					return;
				}

				ZipInputStream zipStream = new ZipInputStream(zipInputStream);
				ZipEntry ze = null;
				while ((ze = zipStream.getNextEntry()) != null) {
					String entryName = ze.getName();
					// Only the first entry whose name ends in "ywlj" is read; the break skips any
					// later match. loadJson reads from zipStream positioned at that entry's data,
					// with the URI path as the name.
					if (entryName.endsWith("ywlj")) {
						String name = path;
						result.landscapeInfo = LandscapeInfo.loadJson(name, zipStream);
						LandscapeInfoCollection.geti().put(result.landscapeInfo);
						break;
					}
					// Moves past the unread data of a non-matching entry before asking for the
					// next one.
					zipStream.closeEntry();
				}

				// A zip with no matching entry, or an empty zip, counts as invalid.
				if(result.landscapeInfo == null) {
					result.valid = false;
					return;
				}

			} catch (Exception e) {
				DebugLog.logException(e);
				result.valid = false;
				return;
			} finally {
				// Closes the underlying stream, which the ZipInputStream wraps.
				StreamUtil.close(zipInputStream);
			}
			result.newLandscape = false;
			return;
		}
		else {
			// The URI path is used directly as a filesystem path here.
			File file = new File(path);
			try {
				result.landscapeInfo = LandscapeInfo.loadJson(file);
				LandscapeInfoCollection.geti().put(result.landscapeInfo);
			} catch (IOException e) {
				DebugLog.logException(e);
				result.valid = false;
				return;
			} catch (JSONException e) {
				DebugLog.logException(e);
				result.valid = false;
				return;
			}
			result.newLandscape = false;
			return;
		}
	}

	private boolean isCameraIntent(Intent intent) {
		// True for a null intent as well as for an explicit image capture action.
		return intent == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
	}

	/**
	 * Loads from sourcePhotoUri, from a .yla zip at dirUrl, or from separate photo and mask files.
	 * photoBitmap receives the sampled photo, skyMaskBitmap the mask, and photoBytes the encoded
	 * photo.
	 */
	public PhotoData loadPhoto(PhotoData photoData) throws IOException{

		// Orientation in degrees, as it is fed to Matrix.setRotate and to the modulo-360 sums
		// below.
		int srcOrientation = photoData.orientation;

		Logger.logVerbose("PhotoIO", "loadPhoto: photoData=%s", photoData);

		if (photoData.sourcePhotoUri != null) {
			// A new landscape from its photo: its properties are still to be entered.
			photoData.setEditable(true);
			loadDataFromSource(photoData);
		}
		else {
			// Here dirUrl is the path of the .yla zip itself, opened with random access through
			// ZipFile.
			if(photoData.landscapeInfo.getDirUrl().endsWith(".yla")){
				ZipFile file = null;
				InputStream inputStream = null;
				try {
					file = new ZipFile(photoData.landscapeInfo.getDirUrl());
					Enumeration<? extends ZipEntry> entries;
					entries = file.entries();
					while(entries.hasMoreElements()){
						ZipEntry entry = entries.nextElement();
						// readMask sizes the mask against photoBitmap, which only the photo.jpg
						// entry sets.
						switch (entry.getName()){
							case ("photo.jpg"): {
								// The entry is read twice: readPhoto decodes a sampled, rotated
								// bitmap, and a fresh entry stream then gives the encoded bytes.
								// In this branch sourcePhotoUri is null, so the EXIF lookup in
								// readPhotoBlob adds 0 and only srcOrientation rotates the bytes.
								photoData.photoBitmap = readPhoto(photoData, new ZipEntryProvider(entry, file), srcOrientation, photoData.cropRect);
								inputStream = file.getInputStream(entry);
								readPhotoBlob(photoData, inputStream, srcOrientation);
								break;
							}
							case ("mask.png"): {
								// Only the first mask.png entry is decoded. Later duplicates, or a
								// mask already set on photoData, are left alone.
								if(photoData.skyMaskBitmap == null) {
									photoData.skyMaskBitmap = readMask(photoData.photoBitmap, new ZipEntryProvider(entry, file), srcOrientation);
								}
								break;
							}
						}
						// Closes the photo entry's stream after each iteration, so only one entry
						// stream is open at a time.
						if(inputStream != null){
							inputStream.close();
							inputStream = null;
						}
					}
				}
				finally {
					StreamUtil.close(inputStream);
					StreamUtil.close(file);
				}

				// The landscape is editable only when its .yla file sits directly in the cache
				// directory. Files in the public landscape folder are loaded read-only.
				File dir = new File(photoData.landscapeInfo.getDirUrl()).getParentFile();
				photoData.setEditable(isCacheDirectory(dir.getAbsolutePath()));
			}
			else{

				// Plain files are decoded at full resolution with no sampling, rotation or crop,
				// and photoBytes holds the unchanged file bytes. A missing photo or mask raises
				// IOException.
				String photoUrl = photoData.landscapeInfo.getPhotoUrl();
				String maskUrl = photoData.landscapeInfo.getMaskUrl();
				photoData.photoBitmap = BitmapFactory.decodeFile(photoUrl);
				photoData.photoBytes = FileUtils.readFileBytes(photoUrl);
				photoData.skyMaskBitmap = BitmapFactory.decodeFile(maskUrl);

				if (photoData.photoBitmap == null || photoData.skyMaskBitmap == null)
					throw new IOException("Cant read photo or mask!");
			}
		}

		return photoData;
	}

	/**
	 * With srcOrientation 0 the encoded bytes are stored unchanged. Otherwise the whole photo is
	 * decoded, rotated and re-encoded as JPEG at quality 100, which needs room for two full-size
	 * bitmaps.
	 */
	private PhotoData readPhotoBlob(PhotoData photoData, InputStream inputStream, int srcOrientation) throws IOException {
		Logger.logVerbose("PhotoIO", "readPhotoBlob: rotation=%d", srcOrientation);
		if (srcOrientation == 0) {
			photoData.photoBytes = FileUtils.readBytes(inputStream);
		}
		else {
			Logger.logVerbose("PhotoIO", "loadPhoto: orienation changed to %d. Recompressing ...", srcOrientation);
			// need to rotate image, recompress and store blob
			int newOrientation = (getExifOrientation(photoData.sourcePhotoUri) + srcOrientation) % 360;
			Logger.logVerbose("PhotoIO", "readPhotoAsBlob: orientation=%d", newOrientation);
			Matrix m = new Matrix();

			m.setRotate(newOrientation);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;

			byte[] bytes = FileUtils.readBytes(inputStream);

			Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			Logger.logVerbose("PhotoIO", "readPhotoAsBlob: rotating ...");
			Bitmap rotated = photo.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, false);
			Logger.logVerbose("PhotoIO", "readPhotoAsBlob: compressing ...");

			ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
			byte[] jpegByteArray = jpegStream.toByteArray();
			// Both bitmaps are recycled after encoding, so only the JPEG bytes stay in memory.
			rotated.recycle();
			photo.recycle();
			photoData.photoBytes = jpegByteArray;
		}
		return photoData;
	}

	/**
	 * PNG sources take a separate path that also builds the mask from transparency. Other sources
	 * get a sampled bitmap and then a second stream opened from the same provider for the bytes.
	 * The MIME type fetched here is only logged.
	 */
	private void loadDataFromSource(PhotoData photoData) throws IOException {
		int srcOrientation = photoData.orientation;
		String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
		Logger.logVerbose("PhotoIO", "loadDataFromSource: dataType=%s", type);
		if (isPngData(photoData)) {
			loadDataFromPngSource(photoData);
		}
		else {
			InputStream inputStream = null;
			try {
				StreamProvider provider = new UriStreamProvider(context, photoData.sourcePhotoUri);
				photoData.photoBitmap = readPhoto(photoData, provider, srcOrientation, photoData.cropRect);
				inputStream = provider.openStream();
				readPhotoBlob(photoData, inputStream, srcOrientation);
			}
			finally {
				StreamUtil.close(inputStream);
			}
		}
	}

	/**
	 * Checks the resolver MIME type first, then falls back to a case-insensitive ".png" ending on
	 * the last path segment.
	 */
	private boolean isPngData(PhotoData photoData) {
		String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
		if (type != null && type.toLowerCase().contains("png"))
			return true;
		else if (photoData.sourcePhotoUri != null) {
			String lastSegment = photoData.sourcePhotoUri.getLastPathSegment();
			if(lastSegment != null)
				return lastSegment.toLowerCase().endsWith(".png");
		}

		return false;
	}

	/**
	 * Order matters: the full PNG is decoded and stored as JPEG bytes, dropping alpha, and only
	 * then is a sampled bitmap read for the mask. The mask needs the alpha channel, which the
	 * stored JPEG no longer has.
	 */
	private void loadDataFromPngSource(PhotoData photoData) throws IOException {
		int srcOrientation = photoData.orientation;
		InputStream inputStream = null;
		try {
			Logger.logVerbose("PhotoIO", "loadDataFromPngSource: reading image ...");
			UriStreamProvider provider = new UriStreamProvider(context, photoData.sourcePhotoUri);
			inputStream = provider.openStream();
			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			Logger.logVerbose("PhotoIO", "loadDataFromPngSource: compressing jpeg ...");
			ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
			byte[] jpegByteArray = jpegStream.toByteArray();
			photoData.photoBytes = jpegByteArray;
			bmp.recycle();
			// Closed here because readPhoto opens its own stream from the provider.
			inputStream.close();
			Logger.logVerbose("PhotoIO", "loadDataFromPngSource: reading smaller image variant...");
			photoData.photoBitmap = readPhoto(photoData, provider, srcOrientation, photoData.cropRect);
			Logger.logVerbose("PhotoIO", "loadDataFromPngSource: generating mask and horizon level detection");
			// A mutable ARGB_8888 copy of the same size, so setPixels can overwrite it with the
			// mask colours below.
			Bitmap m = photoData.photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int count = photoData.photoBitmap.getHeight() * photoData.photoBitmap.getWidth();
			int[] colors = new int[count];
			int[] newColors = new int[count];
			photoData.photoBitmap.getPixels(colors, 0, photoData.photoBitmap.getWidth(), 0, 0, photoData.photoBitmap.getWidth(), photoData.photoBitmap.getHeight());
			int linesMasked = -1;
			for (int i = 0; i < count; i++) {
				int pixel = colors[i];
				// Any pixel that is not fully opaque is marked as sky in opaque red. Opaque pixels
				// become fully transparent.
				if (Color.alpha(pixel) < 255) {
					// This is the row index in the sampled bitmap. For example, width 100 and
					// index 250 give row 2. The horizon level is the lowest row that has any
					// non-opaque pixel, in full-resolution rows like every stored level.
					int line = i / photoData.photoBitmap.getWidth();
					newColors[i] = 0xffff0000;
					linesMasked = Math.max(linesMasked, line);
				}
				else {
					newColors[i] = 0x00000000;
				}
			}
			// With no non-opaque pixel the horizon level is left unchanged. For example, a lowest
			// masked row of 300 with sampleSize 4 stores level 1200.
			if (linesMasked >= 0) {
				photoData.landscapeInfo.setHorizonLevel(linesMasked * photoData.sampleSize);
			}
			m.setPixels(newColors, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
			photoData.skyMaskBitmap = m;
		}
		finally {
			StreamUtil.close(inputStream);
		}
		Logger.logVerbose("PhotoIO", "loadDataFromPngSource: finished");
	}

	/**
	 * Adds the MediaStore orientation of the source to srcOrientation. For example, 270 plus 180
	 * gives 450 % 360 = 90.
	 */
	private int computeRotation(PhotoData photoData, int srcOrientation) {
		return (getExifOrientation(photoData.sourcePhotoUri) + srcOrientation) % 360;
	}

	/**
	 * Decodes the mask in two passes. The first reads only its bounds. The second decodes it,
	 * downsampled by a power of two when it is at least as large as the photo in both dimensions,
	 * or at full size when smaller. The result is then rotated by srcOrientation and, if needed,
	 * scaled up to the photo width.
	 */
	public static Bitmap readMask(Bitmap cutPhoto, StreamProvider provider, int srcOrientation) throws IOException {
		Logger.logVerbose("PhotoIO", "readMask: ...");
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		InputStream inputStream = provider.openStream();
		if (!inputStream.markSupported())
			inputStream = new BufferedInputStream(inputStream);
		// The read limit is what the stream reports as available, so reset can return to the start
		// after the bounds pass. resetStream reopens the stream when it cannot.
		inputStream.mark(inputStream.available());
		BitmapFactory.decodeStream(inputStream, null, bfo);
		int w = bfo.outWidth;
		int h = bfo.outHeight;
		Logger.logVerbose("PhotoIO", "readMask: w=%d, h=%d", w, h);
		inputStream = resetStream(inputStream, provider);

		BitmapFactory.Options bo = new BitmapFactory.Options();

		// For example, a 4000-wide mask over a 1000-wide photo gives 4000 / 1000 = 4 and sample
		// size 4. A 500-wide mask takes the scale-up branch.
		final boolean scaleUp = h < cutPhoto.getHeight() || w < cutPhoto.getWidth();
		if (!scaleUp) {
			bo.inSampleSize = powerOfTwoSampleSize(w / cutPhoto.getWidth(), false);
		}
		else {
			bo.inSampleSize = 1;
		}

		if (!inputStream.markSupported())
			inputStream = new BufferedInputStream(inputStream);
		inputStream.mark(1024 * 1024);

		Bitmap result = BitmapFactory.decodeStream(inputStream, null, bo);

		// Only the width ratio is used, and it scales both axes. For example, a 500-wide mask over
		// a 1000-wide photo gets scale 2.0.
		float scale = scaleUp ? ((float) cutPhoto.getWidth()) / w : 1;

		Logger.logVerbose("PhotoIO", "readMask: mask scale down factor=%d, scale up factor=%f", bo.inSampleSize, scale);

		// The matrix is applied only for a rotation or a width ratio above 1. Otherwise the
		// decoded bitmap is returned as is.
		if (srcOrientation != 0 || scale > 1) {
			Matrix m = new Matrix();
			m.setRotate(srcOrientation);
			m.postScale(scale, scale);
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, false);
		}

		Logger.logVerbose("PhotoIO", "readMask: result w=%d, h=%d", result.getWidth(), result.getHeight());
		StreamUtil.close(inputStream);

		return result;
	}

	/**
	 * Decodes the photo at a size that fits the display's short side and the free heap. The
	 * full-resolution output size goes into photoData.photoWidth and photoData.photoHeight.
	 * photoData.sampleSize is written only for uncropped loads; cropped loads read it
	 * back to map cropRect to raw pixels.
	 */
	private Bitmap readPhoto(PhotoData photoData, StreamProvider provider, int srcOrientation, @Nullable Rect cropRect) throws IOException {
		Logger.logVerbose("PhotoIO", "readPhoto: photo=%s, provider=%s, rotation=%d", photoData, provider, srcOrientation);
		// rotation includes the MediaStore orientation and is used for the crop mapping and the
		// final rotate. The width and height swap below looks only at srcOrientation.
		int rotation = computeRotation(photoData, srcOrientation);
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;		//just calc size

		InputStream inputStream = provider.openStream();
		if (!inputStream.markSupported())
			inputStream = new BufferedInputStream(inputStream);
		inputStream.mark(inputStream.available());

		BitmapFactory.decodeStream(inputStream, null, bfo);

		// Captured before it may be overwritten below. A cropped load uses this earlier value to
		// scale cropRect, which is in sampled pixels, back to raw pixels.
		int sampleSize = photoData.sampleSize;
		int[] size = DisplayUtil.getDisplaySize(context);
		int w = size[0];
		int h = size[1];

		Logger.logVerbose("PhotoIO", "readPhoto: display width=%d, height=%d ", w, h);

		int imageWidth = bfo.outWidth;
		int imageHeight = bfo.outHeight;

		Logger.logVerbose("PhotoIO", "readPhoto: raw image width=%d, height=%d ", imageWidth, imageHeight);


		if(cropRect == null) {
			photoData.photoWidth = bfo.outWidth;
			photoData.photoHeight = bfo.outHeight;
		}
		else{
			// For example, a 500x400 crop with sampleSize 4 reports a 2000x1600 photo.
			photoData.photoWidth = cropRect.width() * sampleSize;
			photoData.photoHeight = cropRect.height() * sampleSize;
		}

		// A 90 or 270 degree srcOrientation swaps the reported size. For example, 4000x3000
		// becomes 3000x4000.
		if((srcOrientation % 180) != 0){
			int temp = photoData.photoWidth;
			photoData.photoWidth = photoData.photoHeight;
			photoData.photoHeight = temp;
		}

		BitmapFactory.Options bfo2 = new BitmapFactory.Options();

		// The desired sample is the long side over the display's short side, floored and rounded
		// down to a power of two. For example, a long side of 4000 on a 1080x1920 display gives
		// 3.7, then 3, then 2. The memory check may then raise it, using the raw image size.
		int fittingSampleSize = getSampleSizeThatFitsMemory(imageWidth, imageHeight,
				powerOfTwoSampleSize((int) Math.round(Math.floor(
						(float) Math.max(photoData.photoWidth, photoData.photoHeight) / Math.min(w, h))), false));
		bfo2.inSampleSize = fittingSampleSize;
		if(cropRect == null){
			photoData.sampleSize = bfo2.inSampleSize;
		}
		inputStream = resetStream(inputStream, provider);

		Bitmap result;
		if(cropRect != null){

			// The crop is scaled into raw coordinates, rounded, clamped to the image, and mapped
			// by rotation so the region can be cut from the unrotated source. bfo2 then applies
			// the sample size to that region.
			BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
			RectF sampledRect = new RectF(cropRect);
			Matrix m = new Matrix();
			m.setScale(sampleSize, sampleSize);
			m.mapRect(sampledRect);
			Rect rect = new Rect();
			sampledRect.round(rect);

			clampRect(rect, imageWidth, imageHeight);
			rotateRect(rect, imageWidth, imageHeight, rotation);

			result = regionDecoder.decodeRegion(rect, bfo2);
			// The decoder is used for this one region only.
			regionDecoder.recycle();
		}
		else{
			result = BitmapFactory.decodeStream(inputStream, null, bfo2);
		}
		// A failed decode closes the stream and raises IOException, so callers never receive a
		// null bitmap.
		if (result == null) {
			StreamUtil.close(inputStream);
			throw new IOException("Can't load photo");
		}

		Matrix m = new Matrix();
		m.setRotate(rotation);

		Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, false);
		Logger.logVerbose("PhotoIO", "readPhoto: result width=%d, height=%d ", rotated.getWidth(), rotated.getHeight());

		StreamUtil.close(inputStream);

		return rotated;
	}

	/**
	 * The caller must use the returned stream. When reset fails, because the mark was invalidated
	 * or is unsupported, the old stream is closed and a fresh one is opened from the provider at
	 * its start.
	 */
	private static InputStream resetStream(InputStream inputStream, StreamProvider provider) throws IOException {
		try {
			inputStream.reset();
		}
		catch (IOException e) {
			// some streams are not restartable, so reopening them
			Logger.logVerbose("PhotoIO", "resetStream: reset error %s. Reopening stream.", e);
			StreamUtil.close(inputStream);
			inputStream = provider.openStream();
		}
		return inputStream;
	}

	/**
	 * Counts 4 bytes per pixel, doubles it for the source and the rotated copy, and adds 10%. For
	 * example, 4000x3000 gives 48,000,000 bytes, 45 MB, then 90, then 99 MB, which must be below
	 * the free heap headroom.
	 */
	public static boolean isEnoughMemoryForRotation(PhotoData photoData) {
		long requiredMemoryMb = photoData.photoWidth * photoData.photoHeight * 4 / 1024 / 1024;
		requiredMemoryMb *= 2;
		long preferredMemory = requiredMemoryMb + requiredMemoryMb / 10;
		long availableMemory = getAvailableMemoryMb();
		boolean enough = (preferredMemory < availableMemory);
		Logger.logVerbose("PhotoIO", "isEnoughMemoryForRotation: required=%d, availableMemory=%d, enough=%b", preferredMemory, availableMemory, enough);
		return enough;
	}

	/**
	 * For example, 1000x750 gives 1000 * 750 * 4 * 14 = 42,000,000 bytes, which integer division
	 * turns into 40 MB.
	 */
	private int estimateMemoryMb(int w, int h) {
		return w * h * 4 * 14 / 1024 / 1024;
	}

	/**
	 * Measures how far the heap can still grow, maxMemory minus totalMemory in whole MB. Free
	 * space already inside the current heap is not counted.
	 */
	private static long getAvailableMemoryMb() {
		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory() / 1024 / 1024;
		long totalMemory = rt.totalMemory() / 1024 / 1024;
		return maxMemory - totalMemory;
	}

	/**
	 * Estimates memory at the desired sample size and adds 15% of the maximum heap as a margin.
	 * Only when that exceeds the headroom is a larger sample chosen, and the new value is not
	 * checked again.
	 */
	private int getSampleSizeThatFitsMemory(int w, int h, int inSampleSize) {
		Logger.logVerbose("PhotoIO", "getSampleSizeThatFitsMemory: width=%d, height=%d, desiredSampleSize=%d", w, h, inSampleSize);
		Runtime rt = Runtime.getRuntime();

		long maxMemory = rt.maxMemory() / 1024 / 1024;
		long totalMemory = rt.totalMemory() / 1024 / 1024;
		long availableMemory = maxMemory - totalMemory;

		long requiredMemory = estimateMemoryMb(w / inSampleSize, h / inSampleSize);
		long deltaMemory = (long) Math.ceil(maxMemory * 0.15f);
		long maxRequiredMemory = requiredMemory + deltaMemory;

		Logger.logVerbose("PhotoIO", "getSampleSizeThatFitsMemory: maxRequiredMemory=%d (delta=%d)Mb, maxMemory=%d, totalMemory=%d, availableMemory=%d", maxRequiredMemory, deltaMemory, maxMemory, totalMemory, availableMemory);
		if (maxRequiredMemory > availableMemory) {
			Logger.logVerbose("PhotoIO", "getSampleSizeThatFitsMemory: desired sample size woun't fit in memory");
			// For example, a need of 120 MB against 40 MB available gives sqrt(3) = 1.73, floored
			// to 1. Added to a desired 2 that makes 3, which rounds up to sample size 4.
			int estimatedPower = (int) (Math.floor(Math.sqrt((float) maxRequiredMemory / availableMemory)) + inSampleSize);
			Logger.logVerbose("PhotoIO", "getSampleSizeThatFitsMemory: estimatedPower=%d", estimatedPower);
			inSampleSize = powerOfTwoSampleSize(estimatedPower, true);
			Logger.logVerbose("PhotoIO", "getSampleSizeThatFitsMemory: nearest inSampleSize=%d", inSampleSize);
		}
		return inSampleSize;
	}

	/**
	 * Caps right and bottom at the image size when the rect's width or height exceeds it, and
	 * raises a negative left or top to 0.
	 */
	private void clampRect(Rect rect, int maxWidth, int maxHeight) {
		if (rect.width() > maxWidth) {
			rect.right = maxWidth;
		}
		if (rect.height() > maxHeight) {
			rect.bottom = maxHeight;
		}
		if (rect.left < 0) {
			rect.left = 0;
		}
		if (rect.top < 0) {
			rect.top = 0;
		}
	}

	/**
	 * Only 90, 180 and 270 (mod 360) change the rect; 0 and any other value leave it as it is. For
	 * 180 both axes mirror: in a 100x80 image, rect (10,20,30,40) becomes (70,40,90,60).
	 */
	private void rotateRect(Rect r, int imageWidth, int imageHeight, int rotation) {
		if (rotation % 360 == 180) {
			int tmp = r.top;
			r.top = imageHeight - r.bottom;
			r.bottom = imageHeight - tmp;

			tmp = r.right;
			r.right = imageWidth - r.left;
			r.left = imageWidth - tmp;
		}
		else if (rotation % 360 == 90) {
			int tmp = r.left;
			r.left = r.top;
			r.top = imageHeight - r.right;

			int tmpRight = imageWidth - (r.bottom);
			r.right = imageWidth - tmpRight;
			r.bottom = imageHeight - tmp;

		}
		else if (rotation % 360 == 270) {
			int tmp = r.left;
			int tmpLeft = imageWidth - r.bottom;
			r.left = tmpLeft;
			r.bottom = imageHeight - (imageHeight - r.right);
			r.right = imageWidth - r.top;
			r.top = tmp;
		}
	}

	/**
	 * Reads the MediaStore orientation column of the first row. It returns 0 for a null URI, no
	 * cursor, no rows or no such column.
	 */
	public int getExifOrientation(@Nullable Uri photoUri) {
		int orientation = 0;
		if (photoUri != null) {
			Cursor cursor = context.getContentResolver().query(photoUri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
					if (orientationColumnIndex != -1) {
						orientation = cursor.getInt(orientationColumnIndex);
					}
				}
				cursor.close();
			}
		}
		return orientation;
	}

	/**
	 * For example, 6 has log2 of 2.58, giving 4 when rounded down and 8 when rounded up. Values of
	 * 0 or less give 1.
	 */
	public static int powerOfTwoSampleSize(int value, boolean roundUp) {
		return (value <= 0) ? 1 : (int) Math.pow(2, roundUp ? Math.ceil(Math.log(value) / Math.log(2)) : Math.floor(Math.log(value) / Math.log(2)));
	}

	/**
	 * Builds a chooser around a gallery pick, with one capture intent for each camera activity
	 * found, each aimed at the new cameraUri. The landscape gallery activity is added only when
	 * .yla files exist. A later camera result reads the cameraUri set here.
	 */
	public Intent createPhotoPickerIntent() throws Exception {
		File outDir = new File(Environment.getExternalStorageDirectory() + File.separator + AppPaths.appFolder + "/camera" + File.separator);
		outDir.mkdirs();

		String fileName = UUID.randomUUID().toString() + ".jpg";
		cameraUri = Uri.fromFile(new File(outDir, fileName));

		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
			throw new Exception("Can't find package manager");

		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

		for (ResolveInfo res : listCam) {
			if (res.activityInfo == null)
				continue;
			String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			// Setting both the component and the package targets that one camera activity, so each
			// appears as a separate chooser entry.
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			//to store copy of photo taken here:
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			cameraIntents.add(intent);
		}
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent targetIntent = Intent.createChooser(galleryIntent, "Select Source");
		if(hasLandscapeFiles()){
			cameraIntents.add(new Intent(context, LandscapeGallery.class));
		}
		targetIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		return targetIntent;
	}

	/**
	 * True only if the landscape folder exists and lists at least one name ending in ".yla". A
	 * null listing counts as none.
	 */
	public boolean hasLandscapeFiles() {
		File externalStorage = Environment.getExternalStorageDirectory();
		File dir = new File(externalStorage + File.separator + AppPaths.landscapeFolder);
		if(!dir.exists())
			return false;
		String[] list = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".yla");
			}
		});
		return list != null && list.length > 0;
	}

	public boolean hasSavedFile(PhotoData photoData, int type) {
		// The file is found by the landscape's name in the directory for type, not by its id.
		File f = getFileForInfo(photoData.landscapeInfo, type);
		return f != null && f.exists();
	}

	/**
	 * The progress dialog is dismissed before the caller's callback runs, both on completion of
	 * LandscapeSaveTask. The context argument is the one the dialog and the task use.
	 */
	public void save(Context context, PhotoData photoData, final CompletionCallback callback) {
		final ProgressDialog progress = ProgressDialog.show(context, LocaleManager.translate("Saving") + "...", LocaleManager.translate("It may take a few seconds"));
		LandscapeSaveTask saveTask = new LandscapeSaveTask(context, photoData, new CompletionCallback() {
			@Override
			public void onComplete() {
				progress.dismiss();
				callback.onComplete();
			}
		});
		saveTask.execute(new String[0]);
	}

	@NonNull
	public File getFileForInfo(LandscapeInfo landscapeInfo, int type) {
		return getFileForName(landscapeInfo.getName(), type);
	}

	@NonNull
	public File getFileForName(String name, int type) {
		String fileName = name + ".yla";
		return new File(getDirectoryPath(type) + File.separator + fileName);
	}

	public boolean isCacheDirectory(String path) {
		// type 2 is the cache directory
		String cacheDirectoryPath = getDirectoryPath(2);
		String cacheAbsolutePath = new File(cacheDirectoryPath).getAbsolutePath();
		String currentAbsolutePath = new File(path).getAbsolutePath();

		return cacheAbsolutePath.equalsIgnoreCase(currentAbsolutePath);
	}

	@NonNull
	public String getDirectoryPath(int type) {
		String dir;
		switch (type) {
			case 2:
				File cache = new File(context.getExternalCacheDir().getAbsolutePath(), AppPaths.cacheLandscapeFolder);
				dir = cache.getAbsolutePath();
				break;
			default:
				dir = Environment.getExternalStorageDirectory() + File.separator + AppPaths.landscapeFolder;
				break;
		}
		return dir;
	}

	/**
	 * Tries name.yla, then name_1.yla, name_2.yla and so on. For example, if photo.yla and
	 * photo_1.yla exist, the result is photo_2.yla.
	 */
	public File getUniqueFile(String name, int type) {
		File file = new File(getDirectoryPath(type), name + ".yla");
		int i = 0;
		while (file.exists()) {
			i++;
			file = new File(getDirectoryPath(type), name + "_" + i + ".yla");
		}
		return file;
	}

	/**
	 * Returns the name unchanged when name.yla is free. Otherwise suffixes start at _2: for "sky",
	 * with sky.yla and sky_2.yla existing, the result is "sky_3".
	 */
	public String getUniqueName(String name, int type) {
		File file = new File(getDirectoryPath(type), name + ".yla");
		int i = 1;
		String currentName = name;
		while (file.exists()) {
			i++;
			currentName = name + "_" + i;
			file = new File(getDirectoryPath(type), currentName + ".yla");
		}
		return currentName;
	}

	/**
	 * Filled in by the importer's methods. It is invalid until a method sets valid, uri is set
	 * only for new landscapes, and landscapeInfo stays null when loading fails.
	 */
	public class ImportResult {
		private boolean valid = false;
		public Uri uri;
		private boolean fromCamera = false;
		private boolean newLandscape = false;
		private LandscapeInfo landscapeInfo = null;

		public boolean getValid() {
			return valid;
		}

		public boolean getNewLandscape() {
			return newLandscape;
		}

		public LandscapeInfo getLandscapeInfo() {
			return landscapeInfo;
		}
	}

	/**
	 * Used by save to report that the save task has finished.
	 */
	public interface CompletionCallback {
		void onComplete();
	}
}
