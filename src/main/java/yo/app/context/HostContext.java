package yo.app.context;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * What the main screen shows: the host, its location and the moment model there.
 */
public class HostContext {
    private final Host host;
    private final Location location;
    private final MomentModel model;

    public HostContext(Host host, Location location, MomentModel model) {
        this.host = host;
        this.location = location;
        this.model = model;
    }

    public Host getHost() {
        return host;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getModel() {
        return model;
    }
}
