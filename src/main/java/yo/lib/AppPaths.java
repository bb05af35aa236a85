package yo.lib;

import rs.lib.texture.SpriteSheet;

/**
 * Folders of the app, relative to external storage (cacheLandscapeFolder: to the external cache);
 * get() holds the app's loaded sprite sheets.
 */
public class AppPaths {
    public static String appFolder = "Yo";
    public static String landscapeFolder = appFolder + "/landscapes";
    public static String cacheLandscapeFolder = "landscapes";
    public static String photoFolder = appFolder + "/photos";
    private static final AppPaths instance = new AppPaths();
    public final SpriteSheet controlSheet = new SpriteSheet();

    public static AppPaths get() {
        return instance;
    }
}
