/*
 * Supplies forecast code with a location and its moment model to read.
 */
package yo.widget.forecast;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public interface ForecastSource {
    Location getLocation();

    MomentModel getMomentModel();
}
