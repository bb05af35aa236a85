package rs.lib.unit;

import java.util.Locale;

/**
 * Formats model values (kept in UnitSystem.METRIC units) in the chosen unit system.
 */
public class UnitsManager {
    private static UnitsManager instance;
    private UnitSystem unitSystem = UnitSystem.METRIC;

    public static synchronized UnitsManager getInstance() {
        if (instance == null) instance = new UnitsManager();
        return instance;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;
    }

    /**
     * The METRIC value v in this system's unit of the aspect, rounded: inches of mercury to two
     * decimals, others to whole numbers; withUnit appends the unit's short name.
     */
    public String formatValue(String aspect, float v, boolean withUnit) {
        String unit = unitSystem.getUnit(aspect);
        float value = Converter.getInstance().convert(unit, UnitSystem.METRIC.getUnit(aspect), v);
        String s = unit.equals("inhg") ? String.format(Locale.US, "%.2f", value) : Integer.toString(Math.round(value));
        if (!withUnit) return s;
        return aspect.equals("temperature") ? s + UnitNames.abbreviate(unit) : s + " " + UnitNames.abbreviate(unit);
    }
}
