package yo.widget.inspector;

import yo.widget.WidgetContainer;
import yo.widget.WidgetProvider;

/**
 * The inspector widget's provider (manifest receiver).
 */
public class InspectorWidgetProvider extends WidgetProvider {
	public InspectorWidgetProvider() {
		super(WidgetContainer.INSPECTOR);
	}
}
