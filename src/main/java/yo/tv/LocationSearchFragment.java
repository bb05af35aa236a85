/*
 * Drives a leanback location search screen that queries a suggestion server over HTTP and returns
 * the picked location to the calling activity. Typing or submitting text schedules a shared
 * SearchTask through a 300 ms handler delay, and startSearch builds the query URL and starts a
 * JsonUrlLoadTask. loadFinishListener turns the JSON array into header rows in resultsAdapter,
 * with extra rows for loading, error and empty results. A click on a location row either finishes
 * at once from the cached LocationInfoCollection or opens a LocationInfoLoadFragment. That
 * fragment's result is parsed into a LocationInfo before the activity finishes with the location
 * id and name.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v17.leanback.app.SearchFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.json.JsonUrlLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskResult;
import rs.lib.util.ExceptionUtil;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;

public class LocationSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider {
    private static final int SPEECH_REQUEST_CODE = 0x00000010;

    /**
     * Every scheduled search runs on this handler, so removing its callbacks is how a pending
     * search is dropped.
     */
    private final Handler searchHandler = new Handler();
    /**
     * A single runnable is reused for every search; its query field is overwritten on each
     * schedule, so only the latest text is searched.
     */
    private SearchTask searchTask = new SearchTask();
    private ArrayObjectAdapter resultsAdapter;
    private String lastQuery;
    private String serverUrl;
    private String language;
    private JsonUrlLoadTask loadTask;
	/**
	 * Taken from the failed load's result and kept for the retry row; it is set only after an
	 * error.
	 */
	private TaskResult.ErrorCallback errorCallback;
	private Exception loadError;
	/**
	 * Both are set on a click and read again after the info load finishes; selectedName also
	 * becomes the returned name.
	 */
	private String selectedId;
	private String selectedName;
	/**
	 * Non-null only while a location info load is running; it doubles as the guard against
	 * starting a second load.
	 */
	private LocationInfoLoadFragment locationFragment;
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(" - " + LocaleManager.get("Location Search"));
        
        Intent intent = getActivity().getIntent();
        // The server base URL and the optional language come from the launching intent; a missing
        // language leaves the lang parameter off.
        serverUrl = intent.getStringExtra("extraLocationServerUrl");
        language = intent.getStringExtra("extraLanguage");
        
        resultsAdapter = new ArrayObjectAdapter(new ResultPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ResultClickListener());

        // Without RECORD_AUDIO, speech input goes through an external recognizer activity, and its
        // text comes back through onActivityResult under SPEECH_REQUEST_CODE.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                	try {
	                    startActivityForResult(getRecognizerIntent(), SPEECH_REQUEST_CODE);
                	}
                	catch (ActivityNotFoundException e) {
                		// A device with no recognizer activity only logs here; the search screen
                		// keeps working with typed text.
                		DebugLog.logExceptionWithMessage("Cannot find activity for speech recognizer", e);
                	}
                }
            });
        }
    }


	@Override
	public void onPause() {
		// Passing null removes every pending callback, so no search starts after the pause; a
		// running load is cancelled as well.
		searchHandler.removeCallbacksAndMessages(null);
		if (this.loadTask != null) {
			this.loadTask.cancel();
		}
		super.onPause();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SPEECH_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Submitting the recognized text feeds it through onQueryTextSubmit, which
                        // schedules the search.
                        setSearchQuery(data, true);
                        break;
                    case Activity.RESULT_CANCELED:
                    default:
                        break;
                }
                break;
        }
    }


    @Override
    public ObjectAdapter getResultsAdapter () {
        return resultsAdapter;
    }


    @Override
    public boolean onQueryTextChange (String newQuery) {
        resultsAdapter.clear();
        // Short text is allowed only when it is numeric. For example "ab" clears and stops, but
        // "12" still searches.
        if (!TextUtil.isNumeric(newQuery) && newQuery.length() < 3) {
        	// A search pending or loading for the longer text is dropped with it.
        	searchHandler.removeCallbacks(searchTask);
        	if (loadTask != null) {
        		loadTask.cancel();
        	}
        	return false;
        }
        if (!TextUtils.isEmpty(newQuery)) {
            searchTask.query = newQuery;
            searchHandler.removeCallbacks(searchTask);
            // Each keystroke removes the previous pending run, so the search starts only after 300
            // ms without further changes.
            searchHandler.postDelayed(searchTask, 300);  //wait for other onQueryTextChange events...
        }
        return true;
    }


    @Override
    public boolean onQueryTextSubmit (String newQuery) {
        // Unlike onQueryTextChange, no minimum length applies, so a submitted "ab" is searched
        // too.
        resultsAdapter.clear();
        if (!TextUtils.isEmpty(newQuery)) {
            searchTask.query = newQuery;
            searchHandler.removeCallbacks(searchTask);
            searchHandler.postDelayed(searchTask, 300);  //wait for other onQueryTextChange events...
        }
        return true;
    }

    private boolean hasPermission (final String permission) {
        final Context context = getActivity();
        // Checks the permission for this app's own package through the PackageManager.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private class SearchTask implements Runnable {
        public String query;
        @Override
        public void run () {
            startSearch(query);
        }
    }

	private void startSearch(String q) {
		this.lastQuery = q;
		// A newer search supersedes an earlier one, so a load still running is cancelled before
		// the new one starts.
		if (loadTask != null) {
			DebugLog.logSevere("myLoadTask is not null");
			loadTask.cancel();
		}
		String url = buildSearchUrl(q);
		if (url != null) {
			// The "Loading..." row stays until loadFinishListener clears the adapter; a null URL
			// adds no row and starts no load.
			ResultHeaderItem item = new ResultHeaderItem("info", LocaleManager.get("Loading") + "...", null);
			Row row = new Row(item);
			resultsAdapter.add(row);
	        this.loadTask = new JsonUrlLoadTask(url);
			// The listener is detached only on success or cancel; after an error the task stays in
			// loadTask for the retry callback.
			this.loadTask.onFinishSignal.add(this.loadFinishListener);
			this.loadTask.start();
		}
	}

	@Nullable
	private String buildSearchUrl(String q) {
		String url = null;
		String encodedQuery;
		try {
			// An encoding failure yields null, which startSearch treats as "no search".
			encodedQuery = URLEncoder.encode(q, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			DebugLog.logException(e);
			return null;
		}

		// For example, "10115" adds min_term_length=1 and "Paris" adds respond_english_names. With
		// a language set, the URL ends in "&lang=" plus that value after max_response_count=100.
		boolean addMinTermLength = TextUtil.isNumeric(q);
		boolean respondEnglishNames = TextUtil.isLatin(q);
		int minTermLength = addMinTermLength ? 1 : -1;


		url = serverUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + encodedQuery;
		url += "&max_response_count=100";
		if (minTermLength != -1) {
			url += "&min_term_length=" + minTermLength;
		}
		if (respondEnglishNames) {
			url += "&respond_english_names";
		}
		if (this.language != null) {
			url += "&lang=" + this.language;
		}
		return url;
	}
	private final EventListener loadFinishListener  = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// The event is the task result; its errorCallback is what the retry row later calls.
			TaskResult res = (TaskResult) event;
            // Reads the field rather than the event source, so it relies on loadTask still holding
            // the task that finished.
            JsonUrlLoadTask task = loadTask;
            Exception error = task.getError();
            // Clearing first removes the "Loading..." row, whatever the outcome.
            resultsAdapter.clear();
            if (error != null) {
            	DebugLog.logDebug("onLoadFinish(), error...\n" + error.getMessage());
            	res.consume();
            	ResultHeaderItem item = new ResultHeaderItem("error", LocaleManager.get("Network error") + ". " + LocaleManager.get("Click to try again."), null);
            	Row row = new Row(item);
                resultsAdapter.add(row);
    	    	// Consuming the result and keeping its error callback lets a click on this row
    	    	// hand the error back to the task later.
    	    	errorCallback = res.errorCallback;
    	    	loadError = error;
            	return;
            }
            
            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            // A cancelled load ends with an empty list, because the adapter was already cleared.
            if (task.isCancelled()) {
            	return;
            }
            
            boolean isNumber = TextUtil.isNumeric(lastQuery);
            JSONArray array = task.getJsonArray();
            // The "nothing found" row needs a numeric query or one longer than two characters. A
            // submitted two-letter query with no hits therefore shows nothing.
            if (array.length() == 0 && (isNumber || lastQuery.length() > 2)) {
            	ResultHeaderItem item = new ResultHeaderItem("info", LocaleManager.format("Nothing was found for \"{0}\"", new String[]{lastQuery}), null);
            	Row row = new Row(item);
                resultsAdapter.add(row);
            }
            // Build HeaderItems
            int l = array.length();
            for (int i = 0; i < l; i++) {
            	try {
					JSONObject obj = (JSONObject)array.get(i);

					String id = obj.getString("geoname_id");
					String label = obj.getString("value");
	            	// The row type is the geoname id, and the whole result object is kept as the
	            	// payload for the click handler.
	            	ResultHeaderItem item = new ResultHeaderItem(id, label, JsonUtil.toJsonString(obj));
					Row row = new Row(item);
	                resultsAdapter.add(row);
				} catch (JSONException e) {
					DebugLog.logException(e);
					// A malformed entry stops the loop, so rows added before it stay and later
					// entries are skipped.
					return;
				}
            	
            }
		}
	};


    private final class ResultClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked (Presenter.ViewHolder itemViewHolder,
                                   Object item,
                                   RowPresenter.ViewHolder rowViewHolder,
                                   Row row) {
        	handleItemClick(itemViewHolder, item, rowViewHolder, row);
        }
        
        public void handleItemClick(Presenter.ViewHolder itemViewHolder,
                                    Object item,
                                    RowPresenter.ViewHolder rowViewHolder,
                                    Row row) {
        	ResultHeaderItem header = (ResultHeaderItem)item;
        	if (ExceptionUtil.isEqual(header.type, "error")) {
        		// The stored error goes back to the failed task's error callback with true, and
        		// the error row is cleared.
        		errorCallback.onError(loadError, true);
                resultsAdapter.clear();
        		return;
        	}
        	// Info rows (loading and "nothing found") are not clickable.
        	if (ExceptionUtil.isEqual(header.type, "info")) {
        		return;
        	}
        	JSONObject obj = null;
        	try {
				obj = new JSONObject(header.payload);
			} catch (JSONException e) {
				DebugLog.logException(e);
			}
        	// The id is normalized from the payload's geoname_id, and the name comes from its
        	// "name" field rather than the row label.
        	String id = LocationUtil.normalizeId(JsonUtil.getString(obj, "geoname_id"));
        	String name = JsonUtil.getString(obj, "name");
    		loadLocationInfo(id, name);
        }

    }
    
    /**
     * The type is "info", "error" or, for a location, its geoname id. Payload is the result JSON
     * for location rows and null for the other two kinds.
     */
    private static class ResultHeaderItem extends HeaderItem {
        public String type;
        public String payload;
		public String title;

        public ResultHeaderItem (String type, String title, String payload) {
            super(title);
            this.title = title;
            this.type = type;
            this.payload = payload;
        }
        
        @Override
        public String toString() {
        	return title;
        }
    }
    
	private void loadLocationInfo(String locationId, String name) {
		
		selectedId = locationId;
		selectedName = name;

		// A location already in the shared collection ends the search at once, with no network
		// load.
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			finishWithLocation(locationId, info);
			return;
		}
		
		
		// Only one info load may run at a time; a second click during a load throws.
		if (locationFragment != null) {
			throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		}
		
		locationFragment = new LocationInfoLoadFragment();
		locationFragment.locationId = locationId;
		locationFragment.locationName = name;
		
		locationFragment.onFinish.add(fragmentResultListener);
		// The load fragment replaces the main_dock content and goes on the back stack, so Back
		// returns to the search screen.
		getFragmentManager().beginTransaction().replace(R.id.main_dock, locationFragment).addToBackStack(null).commit();
	}

	private EventListener fragmentResultListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Detaching and clearing locationFragment lets a later click start a new load; a null
			// json result ends the flow without finishing the activity.
			locationFragment.onFinish.remove(this);
			
			String locationId = locationFragment.locationId;
			JSONObject json = locationFragment.json;
			locationFragment = null;
			
			if (json != null) {
				parseLocationJson(locationId, json);
			}
		}};

	private void parseLocationJson(String locationId, JSONObject json) {
		if (this.selectedName != null) {
			// The name of the clicked search result overrides any name in the server JSON before
			// it is read.
			JsonUtil.put(json, "name", this.selectedName);
		}
		LocationInfo info = null;
		try {
			// A JSON error leaves info null, which finishWithLocation logs and skips.
			info = LocationInfoCollection.geti().readServerInfoFromJson(json);
		} catch (JSONException e) {
			DebugLog.logException(e);
		}
		finishWithLocation(locationId, info);
	}

	private void finishWithLocation(String locationId, LocationInfo info) {
		// With no info the activity stays open, so the user can choose again.
		if (info == null) {
			DebugLog.logErrorWithStack("info is null, skipped");
			return;
		}
		String id = LocationUtil.normalizeId(locationId);
    	Intent data = new Intent();
		data.putExtra("extraLocationId", id);
		data.putExtra("extraName", selectedName);
		// The caller receives the normalized id and the clicked name as extras under RESULT_OK.
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
