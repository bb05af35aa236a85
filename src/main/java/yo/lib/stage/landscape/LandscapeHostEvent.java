package yo.lib.stage.landscape;

import rs.lib.event.Event;

/**
 * A request from a landscape to its host, e.g. "openAlarmClock"; dispatched on Landscape.onHostEvent.
 */
public class LandscapeHostEvent extends Event {
	public LandscapeHostEvent(String type) {
		super(type);
	}
}
