package yo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import yo.app.App;
import yo.host.Host;

/**
 * The app's main screen. The "open" action (from the notification) selects its "locationId" at
 * its "date" (a whole day) or "time" (a local time), or live when neither is given. The screen
 * is the App's stage view.
 */
public class MainActivity extends AppCompatActivity {
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = new App(this);
        setContentView(app.getStageView());
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.resume();
    }

    @Override
    protected void onPause() {
        app.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        app.dispose();
        super.onDestroy();
    }

    public App getApp() {
        return app;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!"open".equals(intent.getAction())) return;
        String locationId = intent.getStringExtra("locationId");
        if (locationId == null) return;
        Moment moment = new Moment();
        Date date = TimeUtil.parseDate(intent.getStringExtra("date"));
        Date time = TimeUtil.parseTime(intent.getStringExtra("time"));
        if (date != null) {
            moment.setLocalDay(date);
        } else if (time != null) {
            moment.setLocalTime(time);
        }
        Host.getInstance().getAppState().selectLocation(locationId, moment);
    }
}
