package yo.widget.clock;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The clock small widget's provider (manifest receiver).
 */
public class ClockSmallWidgetProvider extends WidgetProvider {
	public ClockSmallWidgetProvider() {
		super(WidgetContainer.CLOCK_SMALL);
	}
}
