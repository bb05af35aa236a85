package yo.host;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import rs.lib.SystemContext;
import yo.host.notification.NotificationController;

/**
 * The app's start: everything else reaches the process-wide state through SystemContext.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SystemContext.initialize(this);
        SystemContext.getInstance().tracker = new Tracker();
        Host.initialize(this);
        new NotificationController().start();
    }
}
