package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.SystemContext;
import rs.lib.astro.SunCalc;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.LocationInfo;

public class MomentModelUtil {
    public static String formatSunrise(MomentModel model) {
        return formatSunTime(model, true);
    }

    public static String formatSunset(MomentModel model) {
        return formatSunTime(model, false);
    }

    /**
     * The local time of the sunrise or sunset on the moment's local day; "?" while the location
     * is unknown, "Polar day" or "Polar night" when the sun neither rises nor sets.
     */
    private static String formatSunTime(MomentModel model, boolean rise) {
        LocationInfo info = model.location.getInfo();
        if (info == null) return "?";
        float timeZone = info.getTimeZone();
        Date noon = new Date(TimeUtil.getDayStartMs(model.moment.getLocalTime()) + 12 * 3600000L);
        SunCalc sunCalc = new SunCalc();
        sunCalc.setTime(TimeUtil.localToGmt(noon, timeZone));
        Date time = sunCalc.findSunTime(info.getEarthPosition(), rise);
        if (time == null) {
            boolean up = sunCalc.getSunPosition(info.getEarthPosition()).altitude > 0;
            return LocaleManager.translate(up ? "Polar day" : "Polar night");
        }
        Date local = new Date(time.getTime() + (long) (timeZone * 3600000f));
        return SystemContext.getInstance().getTimeSource().format(local, false, true);
    }
}
