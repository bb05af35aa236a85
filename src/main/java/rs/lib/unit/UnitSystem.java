package rs.lib.unit;

/**
 * A set of units, one per aspect ("temperature", "wind_speed", "pressure"). METRIC is the
 * system the weather model keeps its values in.
 */
public class UnitSystem {
    public static final UnitSystem METRIC = new UnitSystem("metric", "c", "mps", "mb");
    public static final UnitSystem[] ALL = {METRIC,
            new UnitSystem("us", "f", "mph", "inhg"),
            new UnitSystem("uk", "c", "mph", "mb"),
            new UnitSystem("ru", "c", "mps", "mmhg")};

    private final String id;
    private final String[] units;

    private UnitSystem(String id, String temperature, String windSpeed, String pressure) {
        this.id = id;
        units = new String[]{temperature, windSpeed, pressure};
    }

    /**
     * The system of that id, METRIC for an unknown one.
     */
    public static UnitSystem get(String id) {
        for (UnitSystem s : ALL) {
            if (s.id.equals(id)) return s;
        }
        return METRIC;
    }

    public String getId() {
        return id;
    }

    public String getUnit(String aspect) {
        if (aspect.equals("temperature")) return units[0];
        if (aspect.equals("wind_speed")) return units[1];
        if (aspect.equals("pressure")) return units[2];
        throw new IllegalArgumentException("unknown aspect: " + aspect);
    }

    /**
     * Whether values formatted without their unit already carry a degree sign: they never do.
     */
    public boolean hasDegreeSign() {
        return false;
    }
}
