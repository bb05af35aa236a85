/*
 * Maps each unit code to its display label. Any other code, "mph" included, comes back unchanged.
 */
package rs.lib.unit;

/**
 * Short names of the units Converter knows.
 */
public class UnitNames {
    public static String abbreviate(String unit) {
        if (unit.equals("c")) return "\u00b0C";
        if (unit.equals("f")) return "\u00b0F";
        if (unit.equals("mps")) return "m/s";
        if (unit.equals("kph")) return "km/h";
        if (unit.equals("kn")) return "kn";
        if (unit.equals("mb")) return "hPa";
        if (unit.equals("inhg")) return "inHg";
        if (unit.equals("mmhg")) return "mmHg";
        return unit;
    }
}
