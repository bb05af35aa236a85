/*
 * Draws the nano widget through the shared small-widget routine, choosing between two layouts by
 * the widget's minimum height.
 */
package yo.widget.small;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.widget.WidgetContainer;

public class NanoWidgetController extends SmallWidgetController {

	public NanoWidgetController(Context context, WidgetContainer container) {
		super(context, container);

	}
	
	@Override
	@TargetApi(16)
	protected void updateRemoteViews() {
		int layoutId = R.layout.nano_widget_layout;
		if (Build.VERSION.SDK_INT >= 16) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			Bundle options = manager.getAppWidgetOptions(widget.getWidgetInfo().appWidgetId);
			options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int height =  options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			// On API 16 and later a minimum height of 58 or more picks nano_widget_layout_58,
			// while 57 stays on the base layout. Older APIs always use the base layout, because
			// widget options are not available there.
			if (height >= 58) {
				layoutId = R.layout.nano_widget_layout_58;
			}
		}

        updateViews(layoutId, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon, R.drawable.weather_icons_large_00);
	}
}
