package yo.lib;

/**
 * Folders of the app, relative to external storage (cacheLandscapeFolder: to the external cache).
 */
public class AppPaths {
    public static String appFolder = "Yo";
    public static String landscapeFolder = appFolder + "/landscapes";
    public static String cacheLandscapeFolder = "landscapes";
    public static String photoFolder = appFolder + "/photos";
}
