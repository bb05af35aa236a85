/*
 * Lets the user pick a landscape from a list built from the launching intent's extras and returns
 * the choice through setResult, with the chosen id in the selectedId extra. A tap on a normal row
 * finishes with RESULT_OK and its id, the Default row with a null id, and the #edit row with
 * EDIT_CODE. The #open row starts an import: storage permission, then PictureImporter's chooser,
 * then either a direct import of a .yla file or a SkyEraserActivity pass, after which
 * PictureImporter's listener finishes with the new id. A Handler message loop keeps an
 * OpenHighlight popup on the #open row while highlightOpen is set.
 */
package yo.host.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import rs.lib.AndroidSetup;
import rs.lib.DebugLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ExceptionUtil;
import yo.app.R;
import yo.host.Host;
import yo.host.model.settings.EraserParams;
import yo.host.ui.highlight.OpenHighlight;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity implements Handler.Callback {

	/**
	 * One list row; id is null for the Default row and #open or #edit for the action rows.
	 * toString supplies the text that ArrayAdapter puts into the landscape_item view.
	 */
	private static class LandscapeItem {
		public String title;
		public String id;

		public LandscapeItem(String title, String id) {
			this.title = title;
			this.id = id;
		}

		@Override
		public String toString() {
			return title;
		}

	}

	private class LandscapeAdapter extends ArrayAdapter<LandscapeItem> {
		public LandscapeAdapter(Context context, List<LandscapeItem> objects) {
			super(context, R.layout.landscape_organizer_item, R.id.landscape_item, objects);
		}

		/**
		 * Each bind runs updateItemHighlight, so a recycled #open row drops its popup and the next
		 * handler tick creates a new one on the current view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			LandscapeItem item = getItem(position);
			updateItemHighlight(v, item);
			return v;
		}
	}

	/**
	 * Every tap first clears the highlight, which also stops the message loop.
	 */
	private final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			clearHighlight();
			LandscapeItem item = adapter.getItem(position);
			String landscapeId = item.id;
			if (ExceptionUtil.equal(landscapeId, "#open")) {
				pickFromStorage();
			} else if (ExceptionUtil.equal(landscapeId, "#edit")) {
				editLandscape();
			} else {
				finishWithSelection(landscapeId);
			}
		}
	}

	/**
	 * Whether the #open row should carry the popup; cleared only when clearHighlight dismisses a
	 * popup that was shown.
	 */
	private boolean highlightOpen;
	private Handler highlightHandler;
	private OpenHighlight openHighlight;
	private boolean editEnabled;
	private String resolvedLocationId;
	private ArrayList<LandscapeItem> items;

	/**
	 * Used as a result code for setResult, not as a request code.
	 */
	private static final int EDIT_CODE = 10;

	private static final int ERASE_CODE = 8;

	/**
	 * Matched only in onRequestPermissionsResult, while PICK_REQUEST_CODE is matched only in
	 * onActivityResult, so the two callbacks keep them apart.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1;
	private static final int PICK_REQUEST_CODE = 1;

	private ListView listView;
	private LandscapeAdapter adapter;
	private PictureImporter pictureImporter;

	private PictureImporter.PictureListener pictureListener = new PictureImporter.PictureListener() {

		@Override
		public void onPictureImported(String landscapeId) {
			finishWithSelection(landscapeId);
		}
	};

	private boolean openEnabled = false;
	private int pendingRequest = -2;
	/**
	 * The picked file's intent, saved in onSaveInstanceState under lastResultKey so it survives
	 * recreation of the activity.
	 */
	private Intent pendingResult;

	private String lastResultKey = "extra_last_result";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> ids = getIntent().getStringArrayListExtra("ids");
		String selectedId = getIntent().getStringExtra("selectedId");
		resolvedLocationId = getIntent().getStringExtra("resolvedLocationId");
		openEnabled = getIntent().getBooleanExtra("openEnabled", true);
		editEnabled = getIntent().getBooleanExtra("extra_edit_enabled", false);
		highlightOpen = getIntent().getBooleanExtra("extra_highlight_open", false);

		setContentView(R.layout.landscape_organizer_layout);
		if (!AndroidSetup.hideHomeAsUp) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(LocaleManager.translate("Landscapes"));
		listView = (ListView)findViewById(R.id.landscape_organizer_list);

		ArrayList<LandscapeItem> items = new ArrayList<LandscapeItem>();
		int selectionIndex = -1;

		// The Edit and Open rows are added only when DebugLog.throwOnWarning is set and the API
		// level is at least 12; Edit comes first, so it sits at the top.
		if (DebugLog.throwOnWarning) {
			if (Build.VERSION.SDK_INT >= 12) {
				if (editEnabled) {
					String title = LocaleManager.translate("Edit Landscape");
					items.add(new LandscapeItem(title, "#edit"));
				}
				if (openEnabled) {
					String title = LocaleManager.translate("Open") + "...";
					items.add(new LandscapeItem(title, "#open"));
				}
			}
		}
		String landscapeId = null;
		// The Default row appears only when a resolved location is given. Its title names the
		// location's landscape, or the fallback landscape when the location has none, and shows
		// just Default when the collection has no info for that id; the row's id stays null.
		if (resolvedLocationId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);
			if (info != null && info.getLandscape() != null) {
				landscapeId = info.getLandscape();
			}
			else {
				landscapeId = "com.yowindow.village";
			}
			String title;
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			if (landscapeInfo != null) {
				title = LocaleManager.translate("Default") + " (" + LocaleManager.translate(landscapeInfo.getName()) + ")";
			}
			else {
				title = LocaleManager.translate("Default");
			}
			items.add(new LandscapeItem(title, null));
		}
		if (ids != null) {
			// selectionIndex is the row's position in the whole list. Demo landscapes get a "Demo"
			// suffix.
			for (String id : ids) {
				LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(id);
				String title = LocaleManager.translate(landscapeInfo.getName());
				// Example: with the Open and Default rows already added, a selected id that is
				// first in ids gets index 2.
				if (selectedId != null && selectedId.equals(id)) {
					selectionIndex = items.size();
				}
				if (Host.getInstance().getModel().getLandscapeManager().isDemo(id)) {
					title += " (" + LocaleManager.translate("Demo") + ")";
				}
				items.add(new LandscapeItem(title, id));
			}
		}
		this.items = items;
		adapter = new LandscapeAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());

		// Only scrolls the list to the selected row, and only when one matched.
		if (selectionIndex != -1) {
			listView.setSelection(selectionIndex);
		}
		// The importer reports finished imports through pictureListener, which ends this activity
		// with the new id.
		pictureImporter = new PictureImporter(this);
		pictureImporter.setListener(pictureListener);
		pictureImporter.requestCode = PICK_REQUEST_CODE;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below API level 11 this returns null, so the superclass view factory is used only from
		// level 11 on.
		return Build.VERSION.SDK_INT >= 11 ? super.onCreateView(parent, name, context, attrs) : null;
	}

	@Override
	protected void onDestroy() {
		// Detaching the listener first keeps a late import from calling finishWithSelection on a
		// destroyed activity.
		if (pictureImporter != null) {
			pictureImporter.setListener(null);
			pictureImporter.reset();
			pictureImporter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Back and the Up button finish the same way as the Default row: RESULT_OK with a null
	 * selectedId.
	 */
	@Override
	public void onBackPressed() {
		finishWithSelection(null);
	}

	/**
	 * Removes queued message 1 so handleMessage stops rescheduling; highlightOpen is cleared only
	 * when there was a popup to dismiss.
	 */
	private void clearHighlight() {
		if (highlightHandler != null) {
			highlightHandler.removeMessages(1);
		}
		if (openHighlight != null) {
			openHighlight.dismiss();
			openHighlight = null;
			highlightOpen = false;
		}		
	}

	private void editLandscape() {
		finishWithCode(EDIT_CODE);
	}

	private void finishWithCode(int code) {
		setResultAndFinish(null, code);
	}

	private void finishWithSelection(String selectedLandscapeId) {
		setResultAndFinish(selectedLandscapeId, RESULT_OK);
	}

	/**
	 * The result intent carries only selectedId; the code is RESULT_OK or EDIT_CODE.
	 */
	private void setResultAndFinish(String selectedLandscapeId, int code) {

		Intent result = new Intent();
		result.setClass(this, LandscapeOrganizerActivity.class);
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			LandscapeItem item = adapter.getItem(i);
			ids.add(item.id);
		}

		result.putExtra("selectedId", selectedLandscapeId);
		setResult(code, result);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the single READ_EXTERNAL_STORAGE permission is requested, so index 0 is its result.
		// An interrupted request delivers empty arrays: a cancellation, with nothing to do.
		DebugLog.logDebug("onRequestPermissionsResult(), permissions=" + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0) {
					onPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
			}
		}	
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingResult != null) {
			savedInstanceState.putParcelable(lastResultKey, pendingResult);			
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the file intent stored by onSaveInstanceState, if there was one.
		if (savedInstanceState.containsKey(lastResultKey)) {
			pendingResult = savedInstanceState.getParcelable(lastResultKey);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		switch (requestCode) {
			case PICK_REQUEST_CODE:
				onFileChosen(resultCode, data);
				break;
			case ERASE_CODE:
				onEraserResult(resultCode, data);
				break;
		}	
	}

	/**
	 * Only a successful erase continues: the eraser's parameters are stored, then its result
	 * intent goes to PictureImporter, whose URI path decides between landscape and photo import.
	 * Any other result does nothing and the list stays open.
	 */
	private void onEraserResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			applyEraserParams(data);
			pictureImporter.onPictureResult(Activity.RESULT_OK, data);
		}		
	}

	private void applyEraserParams(Intent data) {
		Bundle extras = data.getExtras();
		// Parameters are applied only when the result has extras that include the extra_params
		// bundle.
		if (extras != null && data.hasExtra("extra_params")) {
			Bundle p = data.getBundleExtra("extra_params");
			new EraserParams().apply(p);
		}	
	}

	/**
	 * pendingResult is cleared first so a cancelled pick leaves no earlier intent behind. Only a
	 * path ending in .yla is imported directly; anything else, .ywlj included, goes through
	 * SkyEraserActivity with default EraserParams and comes back under ERASE_CODE.
	 */
	private void onFileChosen(int resultCode, Intent data) {
		pendingResult = null;
		if (resultCode == RESULT_OK) {
			pendingResult = data;
			if (pictureImporter.isLandscapeFile(pendingResult)) {
				applyPendingResult();
			}
			else {
				SkyEraserActivity.startNewPhoto(this, data.getData().toString(), buildExtraParams(), ERASE_CODE);				
			}
		}
	}

	private Bundle buildExtraParams() {
		EraserParams params = new EraserParams();
		return params.toBundle();
	}

	private void applyPendingResult() {
		pictureImporter.onPictureResult(Activity.RESULT_OK, pendingResult);
	}

	/**
	 * From API level 23, READ_EXTERNAL_STORAGE is a runtime permission, and the user's answer
	 * arrives in onRequestPermissionsResult.
	 */
	@SuppressLint("NewApi")
	public void pickFromStorage() {
		// If we don't have the permission, request it from the user. Otherwise, continue.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		}
		else {
			openPicker();
		}
	}

	/**
	 * Denial shows a dialog whose Retry calls pickFromStorage again; Cancel closes it with nothing
	 * else done.
	 */
	private void onPermissionResult(boolean isGranted) {
		if (!isGranted) {
			showPermissionDialog();
		}
		else {
			openPicker();
		}
	}

	private void openPicker() {
		pictureImporter.startPick();		
	}

	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = LocaleManager.translate(LocaleManager.translate("Landscapes"));
		builder.setMessage(LocaleManager.translate("YoWindow requires a permission to browse for a landscape on disk."))
			.setCancelable(true)
			.setTitle(title)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(LocaleManager.translate("Retry"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickFromStorage();
				}
			});
		builder.create().show();	}

	/**
	 * Stops the highlight loop while hidden; onStart restarts it only if highlightOpen is still
	 * set.
	 */
	@Override
	protected void onStop() {
		clearHighlight();
		super.onStop();
	}

	/**
	 * Dismisses a showing popup when the #open row is bound again, so that handleMessage, finding
	 * openHighlight null, anchors a new one to the current row view.
	 */
	private void updateItemHighlight(View itemView, LandscapeItem item) {
		if (highlightOpen && "#open".equalsIgnoreCase(item.id)) {
			if (openHighlight != null) {
				if (openHighlight.isShowing()) {
					openHighlight.dismiss();
					openHighlight = null;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Message 1 runs handleMessage now and then every 500 ms while highlightOpen is set.
		// clearHighlight, also called from onStop, removes pending messages and, with a highlight
		// showing, clears the flag.
		if (highlightOpen) {
			highlightHandler = new Handler(this);
			Message m = highlightHandler.obtainMessage(1);
			m.sendToTarget();
		}
	}

	/**
	 * Each tick shows the popup if none exists, anchored to the list child at the #open row's
	 * index, then schedules the next tick after 500 ms. Returning false lets the Handler's own
	 * handleMessage run, which does nothing for a plain Handler built with this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (highlightOpen) {
			if (openHighlight == null) {
				int openIndex = indexOfId("#open");
				View v = listView.getChildAt(openIndex);
				openHighlight = new OpenHighlight(v);
				openHighlight.show();
			}
			Message m = highlightHandler.obtainMessage(1);
			highlightHandler.sendMessageDelayed(m, 500);
		}
		return false;
	}

	/**
	 * Case-insensitive match on id; returns the position of the first match or -1.
	 */
	private int indexOfId(String string) {
		for (LandscapeItem item : items) {
			if (string.equalsIgnoreCase(item.id)) {
				return items.indexOf(item);
			}
		}
		return -1;
	}	

}
