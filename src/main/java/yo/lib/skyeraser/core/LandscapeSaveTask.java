package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.DebugLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StreamUtil;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Saves the edited landscape as a (.yla) zip archive and reports the result.
 */
public class LandscapeSaveTask extends AsyncTask<String, Void, String> {

	private final PhotoData photo;
	private final PhotoImporter.CompletionCallback callback;
	private final Context context;

	/**
	 * Returns the written archive path, or an empty string on any failure. showResult treats an
	 * empty result as an error. args are not read.
	 */
	@Override
	@SuppressLint("NewApi")
	protected String doInBackground(String... args) {
		ZipOutputStream zos = null;
		Logger.logVerbose("PhotoIO::SaveLandscapeTask", "doInBackground");
		File outputFile = null;

		try {
			LandscapeInfo info = photo.landscapeInfo;

			// Saving process. First stage is resolving the destination (.yla) file
			PhotoImporter store = new PhotoImporter(context);

			outputFile = store.getFileForInfo(info, 1);

			// File to delete once the new archive is written, null when there is none
			File storedLandscapeFile = null;

			if (outputFile.exists()) { // Editing an existing landscape
				// The existing archive is moved to name.tmp so the new one can be written at the
				// same path. A failure before the end puts the .tmp file back.
				storedLandscapeFile = new File(outputFile.getAbsolutePath() + ".tmp");

				if (outputFile.renameTo(storedLandscapeFile) == false) {
					Logger.logVerbose("PhotoIO::SaveLandscapeTask", "doInBackground: Can't save temp file: %s",
							outputFile);
					return "";
				}

				outputFile = store.getFileForInfo(info, 1);
			} else {
				// Make sure the destination directory exists
				File parentDirectory = outputFile.getParentFile();
				if (parentDirectory.exists() == false)
					parentDirectory.mkdirs();
			}

			// Check if we are re-saving under another name: compare the last path
			// segment of the current location with the new file, both without the (.yla) suffix.
			String tempDirUrl = photo.landscapeInfo.getDirUrl();
			if (!TextUtils.isEmpty(tempDirUrl)) {

				Uri tempDirUri = Uri.parse(tempDirUrl);

				// E.g. a dir URL ending in "park.yla" and an output file named "park.yla" both
				// give "park", so no rename is detected.
				String oldName = tempDirUri.getLastPathSegment().replace(".yla", "");
				String newName = outputFile.getName().replace(".yla", "");

				if (newName.equals(oldName) == false) {
					Logger.logVerbose("PhotoIO::SaveLandscapeTask",
							"doInBackground: file renamed from %s to %s",
							oldName, newName);
					// After a rename, the archive under the old name is the one deleted at the
					// end.
					storedLandscapeFile = store.getFileForName(oldName, 1);
				}
			}

			// Get the horizon level
			int horizonLevel = info.getHorizonLevel() != -1 ? info.getHorizonLevel() : 500;

			// No matter what, we must set supported files
			info.setPhotoPath("photo.jpg");
			info.setMaskPath("mask.png");
			// These are set before the JSON is written, so the descriptor names the photo.jpg and
			// mask.png entries added below.
			info.setHorizonLevel(horizonLevel);

			zos = new ZipOutputStream(new FileOutputStream(outputFile));

			// Write landscapeInfo to disk as json format
			zos.putNextEntry(new ZipEntry("landscape.ywlj"));
			info.saveJson(zos);
			zos.closeEntry();

			// Write binary
			zos.putNextEntry(new ZipEntry("photo.jpg"));
			// photoBytes must be non-null. Otherwise the catch deletes the partial archive and the
			// save fails.
			zos.write(photo.photoBytes, 0, photo.photoBytes.length);
			zos.closeEntry();

			// Delete old thumbnail to have a new one
			File oldThumb = new File(store.getDirectoryPath(1) + File.separator + ".thumbnails", info.getName() + ".thumbnail");
			if (oldThumb.exists() && oldThumb.delete() == false) {
				// If hasn't been removed is not a fault
				Logger.logVerbose("PhotoIO::SaveLandscapeTask", "Can't delete existing thumbnail!");
			}

			// Write mask
			zos.putNextEntry(new ZipEntry("mask.png"));

			// The mask entry comes from skyMaskBitmap. Without it, a fully transparent bitmap of
			// the photo's size is written, which needs photoBitmap to be non-null.
			Bitmap b = photo.skyMaskBitmap;
			if (b == null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inMutable = true;
				b = Bitmap.createBitmap(photo.photoBitmap.getWidth(), photo.photoBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				b.eraseColor(0);
			}

			b.setHasAlpha(true);
			b.compress(Bitmap.CompressFormat.PNG, 100, zos);
			// Only the temporary bitmap is recycled. skyMaskBitmap stays with photo.
			if (b != photo.skyMaskBitmap)
				b.recycle();

			zos.closeEntry();
			// Closed here, so a failure to finish the archive is reported before anything is removed
			zos.close();

			// Remove the previous location of the landscape
			String dirUrl = info.getDirUrl();
			if (dirUrl != null) {

				// dirUrl is used here as a plain file path, and only a directory is removed.
				File previousLandscapeDir = new File(dirUrl);

				if (previousLandscapeDir.isDirectory())
					FileUtils.deleteRecursively(previousLandscapeDir);
			}

			if (storedLandscapeFile != null)
				storedLandscapeFile.delete();

			Logger.logVerbose("PhotoIO::SaveLandscapeTask", "doInBackground: finished");

		} catch (final Exception e) {
			DebugLog.logException(e);
			// Removes a partly written archive so no broken .yla file is left behind, and puts back
			// the archive kept as .tmp.
			if (outputFile != null) {
				FileUtils.deleteRecursively(outputFile);
				new File(outputFile.getAbsolutePath() + ".tmp").renameTo(outputFile);
			}
			return "";
		} finally {
			// Closes the stream on every path, including the early returns.
			StreamUtil.close(zos);
		}

		return outputFile.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	public LandscapeSaveTask(Context c, PhotoData photo, PhotoImporter.CompletionCallback callback) {
		this.photo = photo;
		this.callback = callback;
		this.context = c;
	}

	protected void showResult(String result) {
		Logger.logVerbose("PhotoIO::SaveLandscapeTask", "onPostExecute: result=%s", result);
		String text;

		if (!TextUtils.isEmpty(result)) {
			text = LocaleManager.translate("Landscape saved successfuly");
		} else {
			text = LocaleManager.translate("Error") + ":" + LocaleManager.translate("Landscape was not saved");
		}

		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

		// Runs on the main thread. The dir URL becomes the saved path, or empty after a failure,
		// before the callback fires.
		photo.landscapeInfo.setDirUrl(result);
		callback.onComplete();
	}

}
