/*
 * Supplies the moment model, location and weather icon picker that a forecast time bar is given
 * through setSource.
 */
package yo.widget.forecast;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

public interface ForecastDataProvider {

	MomentModel getMomentModel();

	Location getLocation();

	WeatherIconPicker getIconPicker();

}
