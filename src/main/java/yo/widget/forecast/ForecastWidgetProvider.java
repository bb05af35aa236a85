package yo.widget.forecast;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The forecast widget's provider (manifest receiver).
 */
public class ForecastWidgetProvider extends WidgetProvider {
	public ForecastWidgetProvider() {
		super(WidgetContainer.FORECAST);
	}
}
