/*
 * Maps forecast weather to widget background colors and gradient drawables. getSkyState reduces a
 * Weather to 1 (clear), 2 (mostly cloudy) or 3 (overcast). getBackgroundColor and
 * getGradientDrawable map a single state, and getGradientForCombination picks a drawable for two
 * stacked states, where the flip flags choose the half-and-half variants. getWeatherForDate looks
 * up the forecast weather for a GMT date.
 */
package yo.widget.forecast;

import android.support.annotation.DrawableRes;

import java.util.Date;

import rs.lib.util.ExceptionUtil;

import yo.app.R;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

public class ForecastGradients {
    public static Weather getWeatherForDate (ForecastWeather weather, Date date) {
        WeatherPoint point = weather.findForecastPointForGmt(date);
        // Yields null when no forecast point covers the date. getBackgroundColor accepts that
        // null, but getSkyState dereferences its argument, so null must not reach it.
        return (point == null) ? null : point.getWeather();
    }

    public static int getBackgroundColor (Weather weather) {
        if (weather == null) {
            return 0x3C73AA;
        }
        int skyState = getSkyState(weather);
        switch (skyState) {
            case 2:
                return 0x4B7D94;
            case 3:
                return 0x838C97;
        }
        // State 1 and any unexpected value share the null case's default color.
        return 0x3C73AA;
    }

    /**
     * @return 1 for a clear sky, 2 for a mostly cloudy sky, 3 for an overcast sky.
     */
    public static int getSkyState (Weather weather) {
        int skyState = 1;
        String clouds = weather.sky.clouds.getValue();
        // Mostly cloudy is tested first, so it wins over isOvercast; anything matching neither
        // counts as clear.
        if (ExceptionUtil.equal(clouds, "mostlyCloudy")) {
            skyState = 2;
        }
        else if (weather.sky.isOvercast()) {
            skyState = 3;
        }
        return skyState;
    }

    /**
     * @param skyState Result of [getSkyState] method.
     * @return A gradient drawable id for supplied sky state.
     */
    public static
    @DrawableRes
    int getGradientDrawable (int skyState) {
        switch (skyState) {
            case 2:
                return R.drawable.gradient_clouds;
            case 3:
                return R.drawable.gradient_overcast;
            case 1:
                return R.drawable.gradient_clear;
        }
        // Values outside 1 to 3 fall back to the clear gradient.
        return R.drawable.gradient_clear;
    }

    /**
     * Combine two sky states.
     *
     * @param skyStateAbove/skyStateBelow Both parameters are the results of getSkyState method.
     */
    public static
    @DrawableRes
    int getGradientForCombination (int skyStateAbove, boolean above_flip,
                                   int skyStateBelow, boolean below_flip) {

        // Example: above 1 and below 3, with above_flip false and below_flip true, gives
        // gradient_semi_clear_overcast; with both flags false it gives the plain gradient_overcast
        // of the state below. above_flip is tested first, so it wins when both flags are set.
        // Equal states, such as 1 and 1, reach the default branch.
        if (skyStateAbove == 1) {
            switch (skyStateBelow) {
                default:
                    return R.drawable.gradient_clear;
                case 2:
                    return above_flip ? R.drawable.gradient_clear_semi_clouds
                            : below_flip ? R.drawable.gradient_semi_clear_clouds : R.drawable.gradient_clouds;
                case 3:
                    return above_flip ? R.drawable.gradient_clear_semi_overcast
                            : below_flip ? R.drawable.gradient_semi_clear_overcast : R.drawable.gradient_overcast;
            }

        }

        if (skyStateAbove == 2) {
            switch (skyStateBelow) {
                case 1:
                    return above_flip ? R.drawable.gradient_clouds_semi_clear
                            : below_flip ? R.drawable.gradient_semi_clouds_clear : R.drawable.gradient_clear;
                default:
                    return R.drawable.gradient_clouds;
                case 3:
                    return above_flip ? R.drawable.gradient_clouds_semi_overcast
                            : below_flip ? R.drawable.gradient_semi_clouds_overcast : R.drawable.gradient_overcast;
            }
        }

        // Any above state other than 1 or 2 is treated as overcast here.
        switch (skyStateBelow) {
            case 1:
                return above_flip ? R.drawable.gradient_overcast_semi_clear
                        : below_flip ? R.drawable.gradient_semi_overcast_clear : R.drawable.gradient_clear;
            case 2:
                return above_flip ? R.drawable.gradient_overcast_semi_clouds
                        : below_flip ? R.drawable.gradient_semi_overcast_clouds : R.drawable.gradient_clouds;
            default:
                return R.drawable.gradient_overcast;
        }
    }
}
