package yo.lib.model.location;

import rs.lib.json.JsonUrlLoadTask;
import yo.lib.model.server.YoServer;

/**
 * Loads a location's info from the server into LocationInfoCollection; an unknown id or bad
 * answer finishes with an error (getError()).
 */
public class LocationInfoLoadTask extends JsonUrlLoadTask {
    private LocationInfo info;

    public LocationInfoLoadTask(String locationId) {
        super(YoServer.locationInfoUrl(LocationUtil.normalizeId(locationId)));
    }

    @Override
    protected void onData(Object data) {
        try {
            info = LocationInfoCollection.geti().readServerInfoFromJson(getJsonObject());
        } catch (Exception e) {
            errorFinish(e);
            return;
        }
        done();
    }

    public LocationInfo getInfo() {
        return info;
    }
}
