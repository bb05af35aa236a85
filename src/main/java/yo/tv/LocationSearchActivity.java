package yo.tv;

import android.app.Activity;
import android.os.Bundle;

import yo.app.R;

/**
 * Hosts the TV location search. Started with "extraLocationServerUrl" and "extraLanguage"; ends
 * with RESULT_OK, "extraLocationId" and "extraName" when a location is picked.
 */
public class LocationSearchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_search_activity);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_dock, new LocationSearchFragment()).commit();
        }
    }
}
