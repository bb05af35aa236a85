/*
 * Pairs a location named "Notification" with a moment model bound to it. Each instance owns its
 * own pair, so the controller's current and forecast models move their moments independently.
 */
package yo.host.notification;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class NotificationModel {
    private Location location;
    private MomentModel momentModel;

    public NotificationModel() {
        location = new Location(Host.getInstance().getModel().getLocationManager(), "Notification");
        location.weather.current.presentationSafeExpirationAge = true;
        momentModel = new MomentModel(location, "Notification moment model");
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }
}
