package yo.widget.small;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The nano widget's provider (manifest receiver).
 */
public class NanoWidgetProvider extends WidgetProvider {
	public NanoWidgetProvider() {
		super(WidgetContainer.NANO);
	}
}
