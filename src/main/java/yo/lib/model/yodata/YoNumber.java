package yo.lib.model.yodata;

/**
 * A number from the weather data: NaN when there is none; error holds why a value is missing.
 */
public class YoNumber {
    public float value = Float.NaN;
    public String error;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        error = null;
    }

    /**
     * Moves the value the fraction mu of the way toward n's value.
     */
    public void interpolate(YoNumber n, float mu) {
        value += (n.value - value) * mu;
        if (n.error != null) error = n.error;
    }

    public void assign(YoNumber n) {
        value = n.value;
        error = n.error;
    }
}
