/*
 * Robolectric tests for rs.lib basics. They cover DebugLog's chunking, buffer, severe-event
 * dispatch and throw flags, and the JSON load and save tasks against assets, files and a local
 * HTTP server with a retry. They also cover JsonData's deferred change event, the seeded random
 * generator and shuffle bag, ValueMapper, BoundedQueue, and the pixel and orientation helpers.
 * Tasks are polled with waitFor, which drives the paused main looper by hand between checks.
 */
package rs.lib;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.PixelUtils;
import rs.lib.json.JsonData;
import rs.lib.json.JsonFileLoadTask;
import rs.lib.json.JsonFileSaveTask;
import rs.lib.json.JsonUrlLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    @After
    public void resetFlags() {
        // DebugLog's flags and logs are static, so they are reset after each test. Otherwise a
        // throw flag or buffered text left by one test would leak into the next.
        DebugLog.bufferEnabled = DebugLog.throwOnSevere = DebugLog.throwOnWarning = DebugLog.throwOnStack = false;
        DebugLog.logBuffer = DebugLog.textureLog = DebugLog.traceLog = "";
    }

    static void waitFor(Task task) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s, before the assertion fails on
        // an unfinished task.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("task finished", task.isFinished());
    }

    @Test
    public void debugLogChunksBuffersAndDispatches() {
        DebugLog.bufferEnabled = true;
        StringBuilder text = new StringBuilder();
        // 9000 characters: 8000 'a' followed by 1000 'b'.
        for (int i = 0; i < 9000; i++) text.append(i < 8000 ? 'a' : 'b');
        ShadowLog.clear();
        DebugLog.logDebug(text.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YoPrint");
        // The text reaches logcat in 4000-character pieces, so 9000 characters become 4000, 4000
        // and 1000.
        assertEquals(3, logs.size());
        assertEquals(4000, logs.get(0).msg.length());
        assertEquals(1000, logs.get(2).msg.length());
        // The regex must match the whole buffer, so it holds only one time-stamped line with the
        // last 1000 'b' characters.
        assertTrue(DebugLog.logBuffer.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d+ b{1000}\n"));

        final List<Object> severe = new ArrayList<Object>();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                severe.add(event.getTarget());
            }
        };
        // Severe messages reach the logger's listeners with the message as the event target.
        DebugLog.getLogger().add(listener);
        DebugLog.logFatal("fatal");
        DebugLog.logErrorWithStack("with stack");
        DebugLog.getLogger().remove(listener);
        assertEquals("fatal", severe.get(0));
        assertEquals("with stack", severe.get(1));
        // logErrorWithStack dispatches twice: first its message, then a stack trace text that
        // names this test class.
        assertTrue(((String) severe.get(2)).contains("FoundationTest"));

        // With throwOnSevere set, logSevere throws a RuntimeException carrying the message.
        DebugLog.throwOnSevere = true;
        try {
            DebugLog.logSevere("boom");
            fail();
        } catch (RuntimeException e) {
            assertEquals("boom", e.getMessage());
        }
        DebugLog.throwOnSevere = false;
        // throwOnWarning alone makes logFatal throw, even with throwOnSevere off.
        DebugLog.throwOnWarning = true;
        try {
            DebugLog.logFatal("warned");
            fail();
        } catch (RuntimeException e) {
            assertEquals("warned", e.getMessage());
        }

        DebugLog.logWithTexture("loaded", new rs.lib.display.Texture());
        // Entries in the texture and trace logs are prefixed, and the message follows a space.
        assertTrue(DebugLog.textureLog.contains(" loaded, texture="));
        DebugLog.appendToTrace("step");
        assertTrue(DebugLog.traceLog.endsWith(" step\n"));
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("a", "1");
        map.put("b", "2");
        // One "key: value" line per entry, in the map's insertion order.
        assertEquals("a: 1\nb: 2\n", DebugLog.mapToString(map));
        ShadowLog.clear();
        TraceLog.logFormatted("tag", "%d-%s", 5, "x");
        // The format arguments fill the pattern and the tag is joined to the result with two
        // colons.
        assertEquals("tag::5-x", ShadowLog.getLogsForTag("YoPrint").get(0).msg);
    }

    @Test
    public void jsonAssetLoadsAsATaskAndAMissingOneEndsInError() throws Exception {
        // Puts the JSON into the app's assets so the task can read it by path.
        yo.TestAssets.add("test/data.json", "{\"name\":\"asset\"}");
        JsonFileLoadTask task = new JsonFileLoadTask("test/data.json");
        task.start();
        waitFor(task);
        assertTrue(task.isSuccess());
        assertEquals("asset", task.getJson().getString("name"));

        // A missing asset ends the task with an error and no JSON, rather than throwing out of
        // start.
        JsonFileLoadTask missing = new JsonFileLoadTask("test/missing.json");
        missing.start();
        waitFor(missing);
        assertNotNull(missing.getError());
        assertNull(missing.getJson());
    }

    @Test
    public void jsonSavedToAFileLoadsBackTheSame() throws Exception {
        File file = File.createTempFile("saved", ".json");
        JSONObject json = new JSONObject("{\"a\":1,\"b\":[\"x\"]}");
        JsonFileSaveTask task = new JsonFileSaveTask(file.getPath(), json);
        task.start();
        waitFor(task);
        assertTrue(task.isSuccess());
        assertEquals(json.toString(), JsonUtil.fromFile(file).toString());

        // The parent path is a regular file, so no file can be created under it and the save ends
        // in an error.
        JsonFileSaveTask failing = new JsonFileSaveTask(new File(file, "no/such/dir.json").getPath(), json);
        failing.start();
        waitFor(failing);
        assertNotNull(failing.getError());
    }

    @Test
    public void jsonLoadsFromAUrlAndRetriesAfterAnHttpError() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        final List<String> queries = new ArrayList<String>();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                queries.add(exchange.getRequestURI().getQuery());
                byte[] body = "[{\"n\":1}]".getBytes("UTF-8");
                // The first request is answered with 500 and every later one with 200, so the
                // first load fails and a retry succeeds.
                exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 500 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/search?term=a";
            final JsonUrlLoadTask task = new JsonUrlLoadTask(url);
            final List<TaskResult> results = new ArrayList<TaskResult>();
            task.onFinishSignal.add(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    results.add((TaskResult) event);
                }
            });
            task.start();
            waitFor(task);
            assertNotNull(task.getError());
            // The task adds output=json&format=2 after the URL's own query.
            assertEquals("term=a&output=json&format=2", queries.get(0));

            // Calling the finish result's errorCallback with true loads the same task again. The
            // second answer succeeds, clears the error and fires a second finish event.
            results.get(0).errorCallback.onError(task.getError(), true);
            waitFor(task);
            assertNull(task.getError());
            assertEquals(2, results.size());
            assertEquals(1, task.getJsonArray().getJSONObject(0).getInt("n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jsonDataValidatesOnceLaterOrAtApply() {
        final int[] changes = new int[1];
        JsonData data = new JsonData();
        data.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                changes[0]++;
            }
        });
        // Two invalidates before the looper runs collapse into a single change event.
        data.invalidate();
        data.invalidate();
        assertEquals(0, changes[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);
        data.invalidate();
        // apply dispatches the pending change at once, without the looper.
        data.apply();
        assertEquals(2, changes[0]);
        data.invalidate();
        // cancel drops the pending change, so idling the looper dispatches nothing.
        data.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes[0]);
    }

    @Test
    public void randomDrawsRepeatForASeedWithoutShortCyclesAndTheBagDrawsEachItemOnce() {
        // The same seed gives the same sequence, with every value in [0, 1).
        RandomGenerator a = new RandomGenerator(0.25f), b = new RandomGenerator(0.25f);
        for (int i = 0; i < 10; i++) {
            float f = a.nextFloat();
            assertTrue(f >= 0 && f < 1);
            assertEquals(f, b.nextFloat(), 0);
        }
        for (float seed : new float[] {0.5f, 0.25f, 0.123f}) {
            RandomGenerator random = new RandomGenerator(seed);
            HashSet<Float> draws = new HashSet<Float>();
            // 1000 distinct draws per seed show that no value repeats within that run, so there is
            // no cycle of 1000 or fewer.
            for (int i = 0; i < 1000; i++) draws.add(random.nextFloat());
            assertEquals("seed " + seed, 1000, draws.size());
        }
        ShuffleBag bag = new ShuffleBag(6, -1, -1, 0.5f);
        HashSet<Integer> drawn = new HashSet<Integer>();
        // With six items, six draws give six different values.
        for (int i = 0; i < 6; i++) drawn.add(bag.next());
        assertEquals(6, drawn.size());
        // repeatLimit above size: each value is held until all three were drawn
        bag = new ShuffleBag(3, 2, 5, 0.5f);
        drawn.clear();
        for (int i = 0; i < 3; i++) drawn.add(bag.next());
        assertEquals(3, drawn.size());
        // A fourth draw, after all three were taken, must still return without throwing.
        bag.next();
    }

    @Test
    public void valueMapperCalibratesThenMapsForwardAndBack() {
        ValueMapper mapper = new ValueMapper();
        mapper.calibrate(1, 2, 3, 4);
        // After calibrate(1, 2, 3, 4) the forward offset is 1.6, so toForward(3, 2) is 1.6 × 3 / 2
        // = 2.4.
        assertEquals(1.6f * 3 / 2, mapper.toForward(3, 2), 1e-5);
        assertEquals(1.6f, mapper.forwardOffset(0), 1e-5);
        float inverse = mapper.toInverse(2, 4);
        // Worked out: 2 + 3 × (4 − 1.6) / 4 = 2 + 1.8 = 3.8.
        assertEquals(2 + (5 - 2) * (4 - 1.6f) / 4, inverse, 1e-5);
    }

    @Test
    public void boundedQueueDropsTheOldest() {
        BoundedQueue queue = new BoundedQueue(3);
        // Capacity 3 and five puts: k0 and k1 are dropped, and k2, k3 and k4 remain.
        for (int i = 0; i < 5; i++) queue.put("k" + i, i);
        assertEquals(3, queue.size());
        assertNull(queue.get("k1"));
        assertEquals(2, queue.get("k2"));
    }

    @Test
    public void pixelAndOrientationConversions() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0x80112233);
        bitmap.setPixel(1, 0, 0x00445566);
        int[] pixels = PixelUtils.toBitmapData(bitmap).pixels;
        // The fully transparent pixel comes back as 0x00ffffff, white with alpha 0, whatever color
        // it had.
        assertEquals(0xffffff, pixels[1]);
        assertEquals(0x80, pixels[0] >>> 24);
        // The half-transparent pixel keeps alpha 0x80 and green 0x22, while normalizePixels swaps
        // the red and blue bytes: 0x80112233 becomes 0x80332211.
        assertEquals(0x22, (pixels[0] >> 8) & 0xff);
        assertEquals(0x80332211, PixelUtils.normalizePixels(new int[]{0x80112233})[0]);
        // getOpposite maps 1 to 2, 4 to 3 and 7 to 0. getDirection gives -1 for 3 and 1 for 2.
        assertEquals(2, OrientationUtil.getOpposite(1));
        assertEquals(3, OrientationUtil.getOpposite(4));
        assertEquals(0, OrientationUtil.getOpposite(7));
        assertEquals(-1, OrientationUtil.getDirection(3));
        assertEquals(1, OrientationUtil.getDirection(2));
    }
}
