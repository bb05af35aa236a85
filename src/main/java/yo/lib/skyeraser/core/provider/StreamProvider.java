package yo.lib.skyeraser.core.provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a fresh stream on the same data at each call; the caller closes it.
 */
public interface StreamProvider {
    InputStream openStream() throws IOException;
}
