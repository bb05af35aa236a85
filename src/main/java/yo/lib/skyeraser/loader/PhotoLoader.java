/*
 * Loader that runs PhotoDataLoadHelper.load on a worker thread for the intent given at
 * construction. onStartLoading always calls forceLoad, so each start reloads instead of reusing an
 * earlier result.
 */
package yo.lib.skyeraser.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoImporter;

public class PhotoLoader extends AsyncTaskLoader{

	private final PhotoDataLoadHelper helper;
	private final Intent intent;

	@Override
	public Object loadInBackground() {
		return load();
	}

	public PhotoLoader(Context context, PhotoImporter store, Intent intent) {
		super(context);
		this.helper = new PhotoDataLoadHelper(store, context);
		this.intent = intent;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	public PhotoData load() {
		return helper.load(intent);
	}

}
