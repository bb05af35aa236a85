/*
 * Opens a URI's data through UriStreamOpener at each openStream call, so every caller gets its own
 * stream to close.
 */
package yo.lib.skyeraser.core.provider;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriStreamProvider implements StreamProvider {
    private final Context context;
    private final Uri uri;

    public UriStreamProvider(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream result = UriStreamOpener.open(context, uri);
        // A null stream means a scheme UriStreamOpener does not handle; it is reported as a
        // FileNotFoundException naming the URI.
        if (result == null) {
            throw new FileNotFoundException("Can't open " + uri);
        }
        return result;
    }

    @Override
    public String toString() {
        return "[UriStreamProvider " + uri + "]";
    }
}
