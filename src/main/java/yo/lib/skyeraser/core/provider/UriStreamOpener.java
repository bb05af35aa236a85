package yo.lib.skyeraser.core.provider;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import yo.lib.skyeraser.core.PhotoImporter;

public class UriStreamOpener {

    /**
     * content through the resolver, http(s) by URL; file, no scheme and the app's own landscape
     * scheme as the URI's path; null for any other scheme.
     */
    public static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return context.getContentResolver().openInputStream(uri);
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        if (scheme == null || "file".equals(scheme) || PhotoImporter.LANDSCAPE_SCHEME.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        return null;
    }
}
