package yo.widget.clock;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The clock widget's provider (manifest receiver).
 */
public class ClockWidgetProvider extends WidgetProvider {
	public ClockWidgetProvider() {
		super(WidgetContainer.CLOCK);
	}
}
