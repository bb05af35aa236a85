package yo.widget.small;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The mini widget's provider (manifest receiver).
 */
public class MiniWidgetProvider extends WidgetProvider {
	public MiniWidgetProvider() {
		super(WidgetContainer.MINI);
	}
}
