/*
 * Drives LocationSearchActivity against a LocalServer that serves location JSON files from a
 * temporary folder. start() writes three locations and points both YoServer.url and the activity's
 * intent at the server; stop() stops the server and resets the static URL. Tests find views by
 * walking the main_dock tree. Clickable TextViews that are neither EditTexts nor Buttons count as
 * result rows, the first EditText is the query box, and the first Button starts speech input.
 * Search results arrive asynchronously, so rowsWhen polls the main looper until the first row
 * begins with the expected text.
 */
package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import yo.lib.model.server.YoServer;
import yo.server.LocalServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11's jobs, run from the search activity against the local server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalServer server;
    private ActivityController<LocationSearchActivity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The port given here is 0. The error test later reads the port actually in use back from
        // the URL.
        server = new LocalServer(data.getRoot(), 0);
        YoServer.url = server.getUrl();
        location("498817", "Saint Petersburg", "Russia");
        location("2643743", "London", "United Kingdom");
        location("6058560", "London", "Canada");
        Intent intent = new Intent().putExtra("extraLocationServerUrl", server.getUrl()).putExtra("extraLanguage", "en");
        controller = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop();
        // The static URL is reset so that a later test never keeps pointing at this stopped
        // server.
        YoServer.url = "http://127.0.0.1:8470";
    }

    private void location(String id, String name, String country) throws Exception {
        File dir = new File(data.getRoot(), "locations");
        dir.mkdirs();
        // Each location is written as locations/ID.json with the same time zone and coordinates,
        // so only id, name and country tell the entries apart. Name and country go into the JSON
        // unescaped, so they must not contain quotes.
        Files.write(new File(dir, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"country\":\"" + country
                + "\",\"timeZone\":0,\"latitude\":51.5,\"longitude\":0}").getBytes("UTF-8"));
    }

    private List<TextView> rowsWhen(String first) throws Exception {
        List<TextView> rows = new ArrayList<TextView>();
        // Up to 300 rounds, each idling 50 ms of looper time and sleeping 10 ms of real time so
        // background work can finish. The list is cleared every round so that only the current
        // layout counts.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            rows.clear();
            collect(activity.findViewById(yo.app.R.id.main_dock), rows);
            if (!rows.isEmpty() && rows.get(0).getText().toString().startsWith(first)) return rows;
            Thread.sleep(10);
        }
        // On timeout the message shows the rows from the last round. The return after fail() is
        // never reached.
        fail("no row starting with " + first + " in " + rows);
        return null;
    }

    private static void collect(View view, List<TextView> rows) {
        // This filter is what defines a result row.
        if (view instanceof TextView && !(view instanceof EditText) && view.isClickable() && !(view instanceof android.widget.Button)) {
            rows.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    private void type(String text) {
        EditText box = (EditText) findFirst(activity.findViewById(yo.app.R.id.main_dock), EditText.class);
        box.setText(text);
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null if none is found.
     */
    private static View findFirst(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void typedNameListsTheMatchingPlacesAndNothingFoundShowsTheTerm() throws Exception {
        type("Lo");
        // Two letters list nothing, not even a nothing-found row, even after a full second of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<TextView> none = new ArrayList<TextView>();
        collect(activity.findViewById(yo.app.R.id.main_dock), none);
        assertTrue(none.isEmpty());
        type("Lond");
        List<TextView> rows = rowsWhen("London");
        // "Lond" matches both Londons, the United Kingdom one and the Canadian one.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).getText().toString().contains("London"));

        type("Atlantis");
        assertEquals("Nothing was found for \"Atlantis\"", rowsWhen("Nothing").get(0).getText().toString());

        // Of the three ids, only 6058560 contains "60", and no name or country does, so exactly
        // one London row is listed.
        type("60");
        rows = rowsWhen("London");
        assertEquals(1, rows.size());
    }

    @Test
    public void pickedRowLoadsTheInfoAndReturnsTheLocation() throws Exception {
        // The second run picks the same place again, this time with its info already stored.
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                // Known now: it returns at once, with the picked name too.
                activity = Robolectric.buildActivity(LocationSearchActivity.class, activity.getIntent()).setup().get();
            }
            type("Saint");
            rowsWhen("Saint").get(0).performClick();
            // Waits up to 300 rounds for the activity to call finish before its result is read.
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            ShadowActivity shadow = shadowOf(activity);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            assertEquals("498817", shadow.getResultIntent().getStringExtra("extraLocationId"));
            assertEquals("Saint Petersburg", shadow.getResultIntent().getStringExtra("extraName"));
            // Picking a row also stores the loaded info in the shared LocationInfoCollection under
            // its id.
            assertEquals("Saint Petersburg", yo.lib.model.location.LocationInfoCollection.geti().get("498817").getName());
        }
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheErrorRowAndAClickRetries() throws Exception {
        // The server is stopped before typing so that the search request fails.
        server.stop();
        type("Saint");
        TextView error = rowsWhen("Network error").get(0);
        server = new LocalServer(data.getRoot(), Integer.parseInt(YoServer.url.replaceAll(".*:", "")));
        error.performClick();
        // "Saint Petersburg" is 16 characters, so the row may carry more text after the name.
        assertEquals("Saint Petersburg", rowsWhen("Saint").get(0).getText().toString().substring(0, 16));
    }

    @Test
    public void spokenQueryIsSearchedLikeATypedOne() throws Exception {
        // The only Button under main_dock is taken as the voice button, and clicking it must start
        // a speech recognizer for a result.
        findFirst(activity.findViewById(yo.app.R.id.main_dock), android.widget.Button.class).performClick();
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        ArrayList<String> results = new ArrayList<String>();
        results.add("London");
        LocationSearchFragment fragment = (LocationSearchFragment) activity.getFragmentManager().findFragmentById(yo.app.R.id.main_dock);
        // The recognizer's answer is handed straight to the fragment with request code 0x10
        // instead of going through the activity.
        fragment.onActivityResult(0x10, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        assertEquals(2, rowsWhen("London").size());
    }
}
