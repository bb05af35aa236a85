/*
 * Opens one entry of an open ZipFile anew at each openStream call, so the ZipFile has to stay open
 * while streams are wanted.
 */
package yo.lib.skyeraser.core.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipEntryProvider implements StreamProvider {
    private final ZipEntry entry;
    private final ZipFile file;

    public ZipEntryProvider(ZipEntry entry, ZipFile file) {
        this.entry = entry;
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return file.getInputStream(entry);
    }

    @Override
    public String toString() {
        // Shows only the entry's name, not the archive's.
        return "[ZipEntryProvider " + entry.getName() + "]";
    }
}
