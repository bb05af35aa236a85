package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * The host selected a location (locationId) at a moment.
 */
public class HostEvent extends Event {
    public final String locationId;
    public final Moment moment;

    public HostEvent(String type, String locationId, Moment moment) {
        super(type);
        this.locationId = locationId;
        this.moment = moment;
    }
}
