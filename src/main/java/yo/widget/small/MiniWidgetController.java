/*
 * Draws the mini widget through the shared small-widget routine, always with mini_widget_layout
 * and its background, name, temperature and icon views.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetContainer;

public class MiniWidgetController extends SmallWidgetController {
	public MiniWidgetController(Context context, WidgetContainer container) {
		super(context, container);
	}

	@Override
	protected void updateRemoteViews() {
		updateViews(R.layout.mini_widget_layout, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon, R.drawable.weather_icons_large_00);
	}
}
