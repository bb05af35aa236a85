package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

import rs.lib.DebugLog;

/**
 * The alarm list a landscape's clock opens: the device's own alarm clock list.
 */
public class AlarmListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        } catch (ActivityNotFoundException e) {
            DebugLog.logDebug("AlarmListActivity: no alarm clock, " + e);
        }
        finish();
    }
}
