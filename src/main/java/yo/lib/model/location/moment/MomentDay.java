package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.TimeZone;

import yo.lib.model.location.LocationInfo;

/**
 * The day of a moment model's moment.
 */
public class MomentDay {
    private static final String[] SEASONS = {"winter", "spring", "summer", "autumn"};
    private final MomentModel model;

    MomentDay(MomentModel model) {
        this.model = model;
    }

    /**
     * "winter" (December to February in the north, June to August in the south), "spring",
     * "summer" or "autumn", by the local date.
     */
    public String getSeasonId() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(model.moment.getLocalTime());
        int season = (c.get(Calendar.MONTH) + 1) % 12 / 3;
        LocationInfo info = model.location.getInfo();
        if (info != null && info.getEarthPosition().latitude < 0) season = (season + 2) % 4;
        return SEASONS[season];
    }
}
