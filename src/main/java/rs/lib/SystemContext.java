/*
 * Process-wide holder for the application Context, a Handler on the main looper, a TimeSource, a
 * TaskRunner built on that Handler and an EventDispatcher. initialize must run once before
 * getInstance, which throws until then. A second initialize only logs and keeps the first
 * instance. Loading the class also loads the native library "rslib".
 */
package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.android.gms.analytics.Tracker;

import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeSource;
import rs.lib.time.TimeUtil;
import rs.lib.task.HandlerTaskRunner;
import rs.lib.task.TaskRunner;

public class SystemContext {
    private static SystemContext instance ;
    public EventDispatcher dispatcher;
    public TaskRunner worker;
    private Handler handler;
    private Context context;
    private TimeSource timeSource;
    public Tracker tracker;

    static {
        // Runs when the class is initialized, so a missing library throws UnsatisfiedLinkError at
        // the first use of SystemContext.
        System.loadLibrary("rslib");
    }

    public static void initialize(Context context){
        if (instance != null){
            DebugLog.logSevere("RsSystemContext() called for the second time");
        }else
            instance = new SystemContext(context);
    }

    private SystemContext(Context context){
        this.dispatcher = new EventDispatcher();
        if (context == null)
            throw new RuntimeException("context is null");

        this.context = context;

        // Tasks posted through this Handler, and so through worker, run on the main thread.
        handler = new Handler(context.getMainLooper());
        AndroidSetup.init(context);
        timeSource = TimeUtil.createTimeSource(context);
        // Must follow the handler assignment, since getHandler returns that field.
        worker = new HandlerTaskRunner(this.getHandler());
    }

    public void setTimeSource(TimeSource timeSource){
        this.timeSource = timeSource;
        // Listeners on dispatcher are told of the change with a null event rather than an Event
        // object.
        this.dispatcher.dispatch(null);
    }

    public TimeSource getTimeSource(){
        return this.timeSource;
    }

    public static SystemContext getInstance(){
        if (instance == null){
            throw new RuntimeException("RsSystemContext is not initizlized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
        }

        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public AssetManager getAssets(){
        return context.getAssets();
    }

    public Context getContext(){
        return context;
    }

    public boolean isNetworkConnected()
    {
        ConnectivityManager cm =
				(ConnectivityManager) SystemContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns false when there is no active network or when it is not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

}
