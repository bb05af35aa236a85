package yo.lib.model.yodata;

/**
 * A text value from the weather data, null when there is none.
 */
public class YoString {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
