package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import yo.lib.AppPaths;
import yo.lib.R;
import yo.lib.skyeraser.core.PhotoImporter;

/**
 * Picks one of the saved landscapes: the .yla files in the landscape folder, each shown by its
 * thumbnail (photo with its mask over it). The pick is returned as data in the app's own scheme,
 * which the photo importer opens as an existing landscape (and not as a new picture).
 */
public class LandscapeGallery extends Activity {
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_gallery);
        final ArrayList<File> list = listLandscapeFiles();
        final int thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = (GridView) findViewById(R.id.landscape_gallery_grid);
        grid.setAdapter(new ArrayAdapter<File>(this, R.layout.landscape_gallery_item, R.id.landscape_gallery_name, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                File file = getItem(position);
                ((TextView) v.findViewById(R.id.landscape_gallery_name)).setText(file.getName().replace(".yla", ""));
                LazyImageView thumb = (LazyImageView) v.findViewById(R.id.landscape_gallery_thumb);
                thumb.setCache(cache);
                thumb.setLandscapeThumbDir(getCacheDir().getPath());
                thumb.setActivity(LandscapeGallery.this);
                thumb.lazyImageLoad(file.getPath(), thumbSize);
                return v;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(getLandscapeUri(list.get(position))));
                finish();
            }
        });
    }

    /** The saved landscapes: the .yla files of the landscape folder, by name. */
    public static ArrayList<File> listLandscapeFiles() {
        File dir = new File(Environment.getExternalStorageDirectory(), AppPaths.landscapeFolder);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".yla");
            }
        });
        ArrayList<File> list = new ArrayList<File>(Arrays.asList(files != null ? files : new File[0]));
        Collections.sort(list);
        return list;
    }

    /** The file in the app's own scheme, which the photo importer opens as an existing landscape. */
    public static Uri getLandscapeUri(File file) {
        return new Uri.Builder().scheme(PhotoImporter.LANDSCAPE_SCHEME).path(file.getPath()).build();
    }
}
