/*
 * Stores the ongoing notification's three flags as booleans in the "settings" preferences, each
 * false until it is set. Every setter goes through set, which writes the value and then dispatches
 * a "change" event on the static onChange. Listeners therefore hear of every set call, even when
 * the value stays the same.
 */
package yo.host.model.settings;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * The ongoing notification's settings on this device (all off at first); onChange tells that one
 * was set.
 */
public class DeviceSettings {
    public static EventDispatcher onChange = new EventDispatcher();

    private static SharedPreferences preferences() {
        return SystemContext.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void set(String key, boolean value) {
        // apply writes to disk later, but the in-memory preferences already hold the value. A
        // listener that reads the flag on the following change event sees the new value.
        preferences().edit().putBoolean(key, value).apply();
        onChange.dispatch(new Event("change"));
    }

    public static boolean isNotificationsAllowed() {
        return preferences().getBoolean("notificationsAllowed", false);
    }

    public static void setNotificationsAllowed(boolean value) {
        set("notificationsAllowed", value);
    }

    public static boolean isHighPriority() {
        return preferences().getBoolean("notificationHighPriority", false);
    }

    public static void setHighPriority(boolean value) {
        set("notificationHighPriority", value);
    }

    /**
     * Kept private: secret visibility (hidden on the lock screen), else public (NotificationController).
     */
    public static boolean isPrivateVisibility() {
        return preferences().getBoolean("notificationPrivateVisibility", false);
    }

    public static void setPrivateVisibility(boolean value) {
        set("notificationPrivateVisibility", value);
    }
}
