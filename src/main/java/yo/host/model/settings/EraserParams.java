package yo.host.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import rs.lib.SystemContext;

/**
 * The sky eraser's flags kept between its launches: each is a TaskTracker action name with true
 * once that action has finished. apply stores the flags the eraser returned; toBundle gives them
 * back for its next start.
 */
public class EraserParams {
    private static SharedPreferences preferences() {
        return SystemContext.getInstance().getContext().getSharedPreferences("eraser_params", Context.MODE_PRIVATE);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
            bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
        }
        return bundle;
    }

    /**
     * Boolean entries are stored; others are ignored.
     */
    public void apply(Bundle params) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String name : params.keySet()) {
            Object value = params.get(name);
            if (value instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value);
            }
        }
        editor.apply();
    }
}
