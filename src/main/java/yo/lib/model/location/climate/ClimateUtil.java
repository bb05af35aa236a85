package yo.lib.model.location.climate;

/**
 * Climates change how a season looks: a landscape drawn for one climate shows, in another, the
 * season that looks like it there.
 */
public class ClimateUtil {
    public static final String DEFAULT = "temperate";
    public static final String TROPICAL = "tropical";

    /**
     * The season of climate from that looks like seasonId in climate to; null when it is the
     * same season. The tropics look like summer all year.
     */
    public static String reflectSeasonId(String from, String to, String seasonId) {
        if (from.equals(to)) return null;
        if (TROPICAL.equals(to)) return "summer";
        return null;
    }
}
