/*
 * Turns an incoming intent into a loaded PhotoData, returning null on any failure. load accepts
 * the http, https, file and content schemes and hands each of them to readFile. readFile parses a
 * JPEG or PNG intent directly through the PhotoImporter. Any other content is first copied into a
 * new local file, and an intent for that file is parsed instead. In both cases a copy of the
 * result is then passed to loadPhoto.
 */
package yo.lib.skyeraser.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.util.StreamUtil;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.core.provider.UriStreamOpener;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.util.Logger;

/**
 * Loads PhotoData from an intent. The only entry point is load().
 */
public class PhotoDataLoadHelper {

	private PhotoImporter store;
	private Intent intent;
	private Context context;

	public PhotoDataLoadHelper(@NonNull PhotoImporter store, @NonNull Context context) {
		this.store = store;
		this.context = context;
	}

	/**
	 * The intent must carry data with a scheme, since both are read without a null check.
	 */
	public PhotoData load(@NonNull Intent intent) {
		this.intent = intent;

		String uri = this.intent.getData().toString();
		String scheme = this.intent.getScheme();

		Logger.logVerbose("PhotoDataLoadHelper", "load: uri=%s, scheme=%s", uri, scheme);

		PhotoData output = null;

		// Every handled scheme takes the same readFile path, and any other scheme leaves output
		// null.
		if (scheme.equals("http") || scheme.equals("https"))
			output = readFile();
		else if (scheme.equals("file"))
			output = readFile();
		else if (scheme.equals("content"))
			output = readFile();
		else
			Logger.logVerbose("PhotoDataLoadHelper", "not handled!");

		return output; // return null for unhandled cases
	}

	private boolean hasImageExtension(Intent intent) {
		boolean output = false;
		Uri uri = intent.getData();
		if (uri != null) {
			// Compared in lower case, so a last segment of IMG.JPG matches.
			String path = uri.getLastPathSegment().toLowerCase();
			if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg"))
				output = true;
		}

		return output;
	}

	private boolean hasImageType(Intent inputIntent) {
		String type = inputIntent.getType();

		// Needs an image type naming jpeg or png: image/png passes, image/gif does not.
		if (type != null && type.startsWith("image")) {
			if (type.contains("jpeg") || type.contains("png"))
				return true;
		}

		return false;
	}

	private PhotoData readFile() {
		this.intent.getType();

		PhotoData output = null;

		if (hasImageType(this.intent) || hasImageExtension(this.intent)) {
			// When input file is an image we need to generate a valid PhotoData
			PhotoImporter.ImportResult importResult = store.parseIntent(this.intent);
			if (importResult.getValid() == false) {
				Logger.logError("PhotoDataLoadHelper", "readFile: problem parsing intent.");
				return null;
			}

			else {
				output = new PhotoData(importResult.getLandscapeInfo(), importResult.uri);
				if (output.sourcePhotoUri == null) {
					Logger.logVerbose("PhotoDataLoadHelper", "readFile: sourcePhotoUri null!!!");
					return null;
				}
			}

		}

		else {
			// Otherwise the content is copied to a local file which is then parsed
			InputStream is = null;
			try {
				Logger.logVerbose("PhotoDataLoadHelper", "readFile: opening ...");
				is = UriStreamOpener.open(context, this.intent.getData());
			} catch (IOException e) {
				Logger.logVerbose("PhotoDataLoadHelper", "readFile: error reading uri %s", e);
				return null;
			}

			// A segment such as park.yla gives the name park, and any segment not ending in .yla
			// gives landscape.
			String segment = intent.getData().getLastPathSegment().toLowerCase();
			String name = segment.replace(".yla", "");

			if (!segment.endsWith(".yla"))
				name = "landscape";

			File dest = new PhotoImporter(context).getUniqueFile(name, 2);
			dest.getParentFile().mkdirs();

			boolean saved = FileUtils.saveToFile(is, dest.getParentFile(), dest.getName());
			// The stream is closed whether or not the copy succeeded.
			StreamUtil.close(is);
			Logger.logVerbose("PhotoDataLoadHelper", "readFile: file saved %b. Path=%s", saved, dest.getAbsolutePath());

			if (saved == false)
				return null;

			// A fresh intent pointing at the local copy, so parseIntent reads the saved file
			// rather than the original source.
			Intent intent = new Intent();
			intent.setData(Uri.fromFile(dest));
			PhotoImporter.ImportResult importResult = store.parseIntent(intent);
			if (importResult.getValid() == false)
				return null;
			output = new PhotoData(importResult.getLandscapeInfo(), importResult.uri);
		}

		try {
			Logger.logVerbose("PhotoDataLoadHelper", "readFile: loading photo ...");
			// loadPhoto receives a copy made by the copy constructor, and an IOException turns the
			// result into null.
			output = store.loadPhoto(new PhotoData(output));
			Logger.logVerbose("PhotoDataLoadHelper", "readFile: loading finished.");
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logVerbose("PhotoDataLoadHelper", "readFile: error %s", e);
			output = null;
		}

		return output;
	}

}
