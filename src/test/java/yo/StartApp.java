/*
 * Builds one intent from system properties and delivers it either straight to a receiver instance
 * or to an activity set up through Robolectric. It then drives the main looper for a wall-clock
 * span. Only the activity path dumps texts and writes a PNG, since a receiver run leaves no window
 * to read.
 */
package yo;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the Application, then the activity
 * (-Dstart.activity) or a broadcast to a receiver (-Dstart.receiver), with the intent's action
 * (-Dstart.action), data URI (-Dstart.data) and extras (-Dstart.extras=key=value,...; true and
 * false become booleans). It lets the main looper run for -Dstart.seconds, prints the texts on
 * screen and writes the screen to -Dstart.png. Run by the README's start command, not by the test
 * suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        // A pair without '=' is skipped, including the single empty string the split yields when
        // the property is unset. Only the first '=' splits, so a value may contain more of them
        // but no commas.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // Only the exact strings true and false become booleans. "True" stays a string.
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        String receiver = System.getProperty("start.receiver", "");
        Activity activity = null;
        if (!receiver.isEmpty()) {
            // The receiver is made with its no-argument constructor and called directly on this
            // thread, not through broadcast delivery.
            intent.setClassName(app, receiver);
            ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
        } else {
            String name = System.getProperty("start.activity", "yo.app.activity.MainActivity");
            intent.setClassName(app, name);
            // setup takes the activity through create, start and resume and makes it visible.
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        }
        // start.seconds may be fractional, so 0.5 runs for 500 ms. The default is 2 s.
        long end = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(System.getProperty("start.seconds", "2")));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A receiver run ends here, with nothing to print or draw.
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
        printTexts(root);
        // A window that was never laid out reports 0, so 480 × 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out at exactly that size before drawing keeps a zero-size window
        // from producing an empty bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png);
    }

    /**
     * Walks the view tree depth first, skipping invisible or gone subtrees entirely, and prints
     * each TextView that has text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
