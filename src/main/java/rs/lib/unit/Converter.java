package rs.lib.unit;

/**
 * Converts values between units of one aspect: temperature "c", "f"; wind speed "mps", "kph",
 * "mph", "kn"; pressure "mb" (hPa), "inhg", "mmhg".
 */
public class Converter {
    private static final Converter instance = new Converter();

    public static Converter getInstance() {
        return instance;
    }

    /**
     * v given in unit current, returned in unit target; an unknown unit throws.
     */
    public float convert(String target, String current, float v) {
        if (target.equals(current)) return v;
        if (current.equals("f")) return convert(target, "c", (v - 32) * 5 / 9f);
        if (target.equals("f")) return convert("c", current, v) * 9 / 5f + 32;
        return v * factor(current) / factor(target);
    }

    /**
     * The unit's size in its aspect's base unit (m/s, hPa); 1 for Celsius.
     */
    private static float factor(String unit) {
        if (unit.equals("c") || unit.equals("mps") || unit.equals("mb")) return 1;
        if (unit.equals("kph")) return 1 / 3.6f;
        if (unit.equals("mph")) return 0.44704f;
        if (unit.equals("kn")) return 1852 / 3600f;
        if (unit.equals("inhg")) return 33.8639f;
        if (unit.equals("mmhg")) return 1.33322f;
        throw new IllegalArgumentException("unknown unit: " + unit);
    }
}
