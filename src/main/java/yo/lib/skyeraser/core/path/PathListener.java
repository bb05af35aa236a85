package yo.lib.skyeraser.core.path;

/**
 * Hears of each brush path the Eraser starts.
 */
public interface PathListener {
    void onPathStarted(ErasePath path);
}
