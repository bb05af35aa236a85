/*
 * Checks that SystemContext is already set up for the Robolectric Application. A second initialize
 * call only logs a severe message. setTimeSource stores the source and dispatches one event, and
 * the network reads as connected.
 */
package rs.lib;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeSource;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SystemContextTest {
    @Test
    public void theApplicationInitializesItOnceAndASecondCallIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance already holds the test Application's context, though this test never calls
        // initialize.
        SystemContext context = SystemContext.getInstance();
        assertSame(app, context.getContext());
        assertNotNull(context.tracker);
        // The worker runs on the main looper's thread.
        assertEquals(app.getMainLooper().getThread(), context.worker.getThread());

        final String[] severe = new String[1];
        DebugLog.getLogger().add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                severe[0] = (String) event.getTarget();
            }
        });
        // The second initialize keeps the first instance and its context, and logs a severe
        // message mentioning "second time".
        SystemContext.initialize(new Application());
        assertSame(context, SystemContext.getInstance());
        assertSame(app, SystemContext.getInstance().getContext());
        assertTrue(severe[0].contains("second time"));
    }

    @Test
    public void setTimeSourceDispatchesAndNetworkStateIsRead() {
        SystemContext context = SystemContext.getInstance();
        final int[] calls = new int[1];
        context.dispatcher.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                calls[0]++;
            }
        });
        TimeSource source = new TimeSource(true);
        context.setTimeSource(source);
        assertSame(source, context.getTimeSource());
        // Exactly one event reaches the context's dispatcher.
        assertEquals(1, calls[0]);
        assertTrue(context.isNetworkConnected());
    }
}
