package yo.host.model;

/**
 * What all widgets share.
 */
public class WidgetModel {
    private float backgroundAlpha = 0.5f;

    /**
     * The opacity of widget backgrounds, 0..1.
     */
    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }
}
