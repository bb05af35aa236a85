/*
 * Robolectric tests drive the landscape gallery, the landscape organizer, the picture importer and
 * the lazy thumbnail view against landscape archives and JPEG files that the helpers create on
 * external storage and in the cache directory. yla() packs a descriptor, a photo and a mask into
 * an archive. organizer() registers two such archives through PhotoImporter, makes one of them a
 * location's landscape and a demo, then starts the organizer with both ids. list(), rows(), tap()
 * and open() read and click the organizer's list and go through the storage permission request.
 * The tests feed activity results back with receiveResult and check the result code and intent
 * each activity leaves when it finishes.
 */
package yo.host.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rs.lib.DebugLog;
import yo.TestAssets;
import yo.host.Host;
import yo.host.model.settings.EraserParams;
import yo.lib.AppPaths;
import yo.lib.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoImporter;
import yo.lib.skyeraser.tasks.TaskTracker;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.view.LinkableTextView;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.system.gallery.LazyImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6's organizer, picture importer and gallery jobs, on landscapes and pictures made here.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerJobsTest {
    /**
     * The gallery looks for landscapes in this folder under external storage, and yla() writes its
     * archives here.
     */
    public static File landscapes() {
        return new File(Environment.getExternalStorageDirectory(), AppPaths.landscapeFolder);
    }

    /** A photo: blue sky over green land. */
    static Bitmap photo(int w, int h) {
        // The photo is all green first, so only the rectangle drawn below turns blue.
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Only the top half turns blue: for 200x100 that is rows 0 to 49, and rows 50 to 99 stay
        // green land.
        new Canvas(photo).drawRect(0, 0, w, h / 2, paint);
        return photo;
    }

    /** A .yla as LandscapeSaveTask writes it: landscape.ywlj, photo.jpg, mask.png (red on the sky). */
    public static File yla(String name) throws Exception {
        // The folder is created first because the archive is written straight into it.
        landscapes().mkdirs();
        LandscapeInfo info = new LandscapeInfo();
        info.setId("id." + name);
        info.setName(name);
        info.setType("picture");
        // These are entry names inside the archive, not paths on disk.
        info.setPhotoPath("photo.jpg");
        info.setMaskPath("mask.png");
        // The mask is the photo's size, and only its top 50 rows are red, the same rows as the
        // blue sky. The rest stays transparent.
        Bitmap mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(mask).drawRect(0, 0, 200, 50, paint);
        return yo.TestAssets.yla(new File(landscapes(), name + ".yla"), info, photo(200, 100), mask);
    }

    @Test
    public void galleryListsTheLandscapesWithThumbnailsAndReturnsThePick() throws Exception {
        yla("park");
        yla("beach");
        // This file is not a .yla, so the adapter count of 2 below shows that only the archives
        // are listed.
        new File(landscapes(), "notes.txt").createNewFile();
        Activity gallery = Robolectric.buildActivity(LandscapeGallery.class, new Intent()).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.landscape_gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Thumbnails arrive after the activity is set up, so the looper is idled until both cells
        // exist and cell 1 holds a bitmap.
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2 && thumb(grid, 1) != null;
            }
        });
        // Cell 1 is park, as the result check after the click confirms.
        Bitmap thumb = thumb(grid, 1);
        assertNotNull(thumb);
        // park: its sky is the photo's blue under the mask's red, its land the photo's green
        int sky = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 5);
        int land = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 4 / 5);
        assertTrue(Color.red(sky) > 150 && Color.blue(sky) > 30 && Color.green(sky) < 60);
        assertTrue(Color.green(land) > 200 && Color.red(land) < 60);

        // Clicking cell 1 makes the gallery finish with OK and a URI whose scheme is
        // LANDSCAPE_SCHEME and whose path is the archive file.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        android.net.Uri uri = shadowOf(gallery).getResultIntent().getData();
        assertEquals(PhotoImporter.LANDSCAPE_SCHEME, uri.getScheme());
        assertEquals(new File(landscapes(), "park.yla").getPath(), uri.getPath());
        assertTrue(gallery.isFinishing());
    }

    /**
     * This returns null until the LazyImageView holds a BitmapDrawable, so the wait loops can poll
     * it.
     */
    static Bitmap thumb(GridView grid, int i) {
        LazyImageView view = (LazyImageView) grid.getChildAt(i).findViewById(R.id.landscape_gallery_thumb);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @After
    public void reset() {
        // The flag is static and outlives each test, so it is turned off again after every test.
        DebugLog.throwOnWarning = false;
    }

    static File jpg(String name, int w, int h) throws Exception {
        // The JPEG goes into the application's cache directory at quality 90.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        photo(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed before returning so the bytes are on disk when the importer or the
        // decoder reads them.
        out.close();
        return file;
    }

    /** The landscapes as the app knows them (their descriptors read), the organizer started for them. */
    static LandscapeOrganizerActivity organizer() throws Exception {
        for (String name : new String[]{"park", "beach"}) {
            // parseIntent on each archive's file URI makes the app read its descriptor, so id.park
            // and id.beach become known landscapes.
            new PhotoImporter(RuntimeEnvironment.getApplication()).parseIntent(new Intent().setData(Uri.fromFile(yla(name))));
        }
        // This location names id.beach as its landscape, which gives the first row its "Default
        // (beach)" text.
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject(
                "{id: '498817', name: 'Saint Petersburg', timeZone: 3, latitude: 59.9, longitude: 30.3, landscape: 'id.beach'}"));
        // Marking beach as a demo produces the "(Demo)" suffix on its row.
        Host.getInstance().getModel().getLandscapeManager().setDemo("id.beach", true);
        // The ids extra sets the row order. resolvedLocationId points at the location read just
        // above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
                .putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("id.park", "id.beach")))
                .putExtra("selectedId", "id.beach").putExtra("resolvedLocationId", "498817");
        LandscapeOrganizerActivity a = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // The main looper is idled so the work the activity posted has run before the tests read
        // the list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.landscape_organizer_list);
    }

    public static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<String>();
        // Each row is its adapter item's toString().
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) rows.add(list(a).getAdapter().getItem(i).toString());
        return rows;
    }

    public static void tap(Activity a, int row) {
        // The child view at index row is clicked, with row as both position and id, so the row
        // must be laid out.
        list(a).performItemClick(list(a).getChildAt(row), row, row);
    }

    @Test
    public void organizerListsTheLandscapesAndReturnsTheTappedOneOrNullOnBack() throws Exception {
        LandscapeOrganizerActivity a = organizer();
        // The default row comes first, then the ids in the order the intent gave them.
        assertEquals(Arrays.asList("Default (beach)", "park", "beach (Demo)"), rows(a));
        assertEquals("Landscapes", a.getTitle());
        tap(a, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("id.park", shadowOf(a).getResultIntent().getStringExtra("selectedId"));
        assertTrue(a.isFinishing());

        a = organizer();
        // Back also ends with OK, but the selectedId extra is present with a null value, which
        // tells a pick from no pick.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().hasExtra("selectedId"));
        assertNull(shadowOf(a).getResultIntent().getStringExtra("selectedId"));
    }

    /** Taps "Open...", answers the permission request as Android does (grant null: none asked), gives the picker. */
    static ShadowActivity.IntentForResult open(LandscapeOrganizerActivity a, Boolean grant) {
        assertEquals("Open...", rows(a).get(0));
        tap(a, 0);
        // When grant is null, no permission request is expected, and the next started activity is
        // taken as the picker.
        if (grant != null) {
            // Robolectric records requestPermissions as an activity started for result, with the
            // permission names in this extra.
            ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(names));
            // The permission is granted in the shadow application before the result arrives, so a
            // later permission check sees it.
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            // The reply mirrors Android's: the names, plus one result per name.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        }
        // After a grant this is the picker. After a denial nothing is started, so it is null.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void openAsksForTheStoragePermissionThenAPickedPhotoGoesThroughTheEraserAndALandscapeComesBackAsIs() throws Exception {
        // From here, any DebugLog warning throws, so the whole flow must run without warnings.
        DebugLog.throwOnWarning = true;
        LandscapeOrganizerActivity a = organizer();
        // An interrupted request comes back with empty arrays: a cancellation
        tap(a, 0);
        // A cancelled request with no data shows no dialog and leaves the organizer open.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());
        ShadowActivity.IntentForResult picker = open(a, true);
        // The picker is a chooser that wraps ACTION_PICK and offers the landscape gallery as its
        // first extra choice.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent gallery = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(LandscapeGallery.class.getName(), gallery.getComponent().getClassName());

        // The task is marked finished before the pick so the final check can find it in the
        // eraser's params.
        TaskTracker.getInstance().markFinished("hint_seen");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg("meadow.jpg", 600, 400))));
        ShadowActivity.IntentForResult eraserStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", eraserStart.intent.getAction());
        assertTrue(eraserStart.intent.getBundleExtra("extra_params").isEmpty());
        final SkyEraserActivity eraser = Robolectric.buildActivity(SkyEraserActivity.class, eraserStart.intent).setup().get();
        // The wait lasts until the eraser has the photo's bytes and shows the crop step.
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return eraser.getPhoto() != null && eraser.getPhoto().photoBytes != null
                        && eraser.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container) instanceof CropFragment;
            }
        });
        // Forward moves past the crop step. The test then waits for the view with the link.
        shadowOf(eraser).clickMenuItem(R.id.forward);
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return eraser.findViewById(R.id.link) != null;
            }
        });
        LinkableTextView link = (LinkableTextView) eraser.findViewById(R.id.link);
        ((Spanned) link.getText()).getSpans(0, link.length(), LinkableTextView.LinkSpan.class)[0].onClick(link);
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return eraser.isFinishing();
            }
        });
        String saved = shadowOf(eraser).getResultIntent().getData().getPath();
        assertTrue(saved.endsWith("meadow.yla") && new File(saved).exists());
        // The eraser's result is handed back to the organizer as Android would deliver it.
        shadowOf(a).receiveResult(eraserStart.intent, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The organizer returns the saved archive's path as selectedId.
        assertEquals(saved, shadowOf(a).getResultIntent().getStringExtra("selectedId"));
        // the eraser's finished tasks are kept for its next start
        assertTrue(new EraserParams().toBundle().getBoolean("hint_seen"));

        a = organizer();
        // The permission granted earlier still holds, so this time no request is made.
        picker = open(a, null);
        String park = new File(landscapes(), "park.yla").getPath();
        // A landscape URI coming back from the gallery is not sent to the eraser. Its path becomes
        // selectedId unchanged.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(new Uri.Builder().scheme(PhotoImporter.LANDSCAPE_SCHEME).path(park).build()));
        assertEquals(park, shadowOf(a).getResultIntent().getStringExtra("selectedId"));

        // With the permission revoked, a new organizer asks again, and a denial starts no picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a = organizer();
        assertNull(open(a, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Landscapes", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry asks again: the next started activity is a permission request, and the organizer
        // stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pictureImporterSavesAPickedPhotoAtScreenSizeAndPassesLandscapePathsOn() throws Exception {
        LandscapeOrganizerActivity a = organizer();
        final List<String> ids = new ArrayList<String>();
        PictureImporter importer = new PictureImporter(a);
        importer.setListener(new PictureImporter.PictureListener() {
            public void onPictureImported(String landscapeId) {
                ids.add(landscapeId);
            }
        });
        // The listener receives "picture." plus 36 hex digits and hyphens plus ".jpg".
        importer.onPictureResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg("hills.jpg", 3200, 1600))));
        assertEquals(1, ids.size());
        assertTrue(ids.get(0).matches("picture\\.[0-9a-f-]{36}\\.jpg"));
        // substring(8) drops the eight characters of "picture.", which leaves the file name in the
        // photo folder.
        File saved = new File(Environment.getExternalStorageDirectory(), AppPaths.photoFolder + "/" + ids.get(0).substring(8));
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        int screen = a.getResources().getDisplayMetrics().widthPixels;
        // The width must be at least min(screen width, 400) and at most 1600, so the 3200-pixel
        // photo was scaled down by a factor between 2 and 8.
        assertTrue(photo.getWidth() >= Math.min(screen, 3200 / 8) && photo.getWidth() <= 3200 / 2);
        // The 2:1 shape survives scaling: integer width/height gives 2.
        assertEquals(2, photo.getWidth() / photo.getHeight());

        // Archive and descriptor URIs are not decoded as photos. Their paths reach the listener as
        // they are, as ids 1 and 2.
        importer.onPictureResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Yo/landscapes/sea.yla")));
        importer.onPictureResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Yo/landscapes/sea/landscape.ywlj")));
        assertEquals(Arrays.asList("/sdcard/Yo/landscapes/sea.yla", "/sdcard/Yo/landscapes/sea/landscape.ywlj"), ids.subList(1, 3));
    }

    @Test
    public void aMissingOrBrokenPictureCantBeLoadedAndImportsNothing() throws Exception {
        LandscapeOrganizerActivity a = organizer();
        PictureImporter importer = new PictureImporter(a);
        final List<String> ids = new ArrayList<String>();
        importer.setListener(new PictureImporter.PictureListener() {
            public void onPictureImported(String landscapeId) {
                ids.add(landscapeId);
            }
        });
        // gone.jpg is never created, and broken.jpg holds text, so the two cases are a missing
        // file and undecodable bytes.
        File broken = new File(a.getCacheDir(), "broken.jpg");
        new FileOutputStream(broken).write("not a picture".getBytes());
        for (File file : new File[]{new File(a.getCacheDir(), "gone.jpg"), broken}) {
            // Toasts are reset so each check sees only the toast from this call.
            ShadowToast.reset();
            importer.onPictureResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertEquals("Can't load photo", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(ids.isEmpty());
        File photos = new File(Environment.getExternalStorageDirectory(), AppPaths.photoFolder);
        // The photo folder still does not exist, so neither failed load wrote anything.
        assertFalse(photos.exists());
        // A photo that can't be saved (a file holds the folder's place) imports nothing either
        photos.getParentFile().mkdirs();
        photos.createNewFile();
        importer.onPictureResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg("hills.jpg", 60, 40))));
        assertEquals("Can't import photo", ShadowToast.getTextOfLatestToast());
        assertTrue(ids.isEmpty());
    }

    @Test
    public void aPhotoWithItsOwnMaskFileGetsItsThumbnail() throws Exception {
        Activity gallery = Robolectric.buildActivity(LandscapeGallery.class, new Intent()).setup().get();
        // The view is built directly, outside a grid, with its own four-entry cache.
        final LazyImageView view = new LazyImageView(gallery, null);
        view.setCache(new android.support.v4.util.LruCache<String, Bitmap>(4));
        File mask = new File(gallery.getCacheDir(), "mask.png");
        FileOutputStream out = new FileOutputStream(mask);
        // The mask is a blank 30x30 PNG, the size of the photo and of the requested thumbnail.
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A photo at the thumbnail's size
        view.lazyImageLoad(jpg("lake.jpg", 30, 30).getPath(), mask.getPath(), 30);
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getDrawable() != null;
            }
        });
        assertNotNull(view.getDrawable());
    }

    @Test
    public void theOpenRowIsHighlightedWhenAskedAndACancelledPickOrEraserKeepsTheOrganizerOpen() throws Exception {
        DebugLog.throwOnWarning = true;
        // No ids are given. Only extra_highlight_open is set.
        LandscapeOrganizerActivity a = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class).putExtra("extra_highlight_open", true)).setup().get();
        // One second of looper time passes so the highlight is in place before row 0's background
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(list(a).getChildAt(0).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        ShadowActivity.IntentForResult picker = open(a, true);
        // Opening the row removes its highlight.
        assertNull(list(a).getChildAt(0).getBackground());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        picker = open(a, null);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg("lake.jpg", 60, 40))));
        ShadowActivity.IntentForResult eraser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), eraser.intent.getComponent().getClassName());
        // A cancelled eraser, like a cancelled pick before it, leaves the organizer open.
        shadowOf(a).receiveResult(eraser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
    }

    @Test
    public void aBrokenLandscapeFileGetsNoThumbnailWhileTheOthersDo() throws Exception {
        yla("park");
        landscapes().mkdirs();
        // Text bytes make this archive unreadable. The gallery still lists it, as the count of 2
        // shows, but only park at cell 1 gets a thumbnail.
        new FileOutputStream(new File(landscapes(), "broken.yla")).write("not a zip".getBytes());
        Activity gallery = Robolectric.buildActivity(LandscapeGallery.class, new Intent()).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.landscape_gallery_grid);
        TestAssets.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2 && thumb(grid, 1) != null;
            }
        });
        assertNotNull(thumb(grid, 1));
        assertNull(thumb(grid, 0));
    }
}
