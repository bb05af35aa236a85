/*
 * Shows a centered loading text, then loads the server's location info JSON for locationId when
 * the fragment starts. On success the JSON is kept; otherwise the text switches to a network
 * error. Either way "finish" is dispatched. locationId and locationName must be set before the
 * fragment is shown, because onStart and onCreateView read them.
 */
package yo.tv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUrlLoadTask;
import rs.lib.locale.LocaleManager;
import yo.lib.model.server.YoServer;

/**
 * Loads the picked location's info from the server while it shows "Loading". When done, json
 * holds the server's answer (null on failure) and onFinish is dispatched.
 */
public class LocationInfoLoadFragment extends Fragment {
    public String locationId;
    public String locationName;
    public JSONObject json;
    public EventDispatcher onFinish = new EventDispatcher();

    private JsonUrlLoadTask task;
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(LocaleManager.get("Loading") + "... " + locationName);
        return textView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the fragment becomes visible, so the existing task keeps it
        // to a single load per fragment instance.
        if (task != null) {
            return;
        }
        task = new JsonUrlLoadTask(YoServer.locationInfoUrl(locationId));
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (task.isSuccess()) {
                    json = task.getJsonObject();
                } else {
                    textView.setText(LocaleManager.get("Network error"));
                }
                // This runs on both the success and the failure path, so each load gives listeners
                // exactly one finish event and they check json to tell the outcomes apart.
                onFinish.dispatch(new Event("finish"));
            }
        });
        task.start();
    }
}
