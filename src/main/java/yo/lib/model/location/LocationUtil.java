package yo.lib.model.location;

public class LocationUtil {
    /**
     * The id trimmed, a numeric one without leading zeros ("0498817" gives "498817"); null stays
     * null.
     */
    public static String normalizeId(String id) {
        if (id == null) return null;
        id = id.trim();
        if (id.matches("[0-9]+")) id = id.replaceFirst("^0+(?=.)", "");
        return id;
    }
}
