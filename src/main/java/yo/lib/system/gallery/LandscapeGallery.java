package yo.lib.system.gallery;

import android.app.Activity;

/**
 * The picker of saved landscapes (area 5 fills it in); here only the target that the photo
 * picker's chooser offers.
 */
public class LandscapeGallery extends Activity {
}
