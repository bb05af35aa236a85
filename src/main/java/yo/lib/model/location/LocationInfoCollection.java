package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import rs.lib.astro.EarthPosition;

/**
 * The infos of the locations known in this process, by id.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection instance;
    private final HashMap<String, LocationInfo> infos = new HashMap<String, LocationInfo>();

    public static synchronized LocationInfoCollection geti() {
        if (instance == null) instance = new LocationInfoCollection();
        return instance;
    }

    public synchronized LocationInfo get(String id) {
        return id == null ? null : infos.get(LocationUtil.normalizeId(id));
    }

    /**
     * Reads the server's location form, {"id", "name", "timeZone" (hours), "latitude",
     * "longitude", "landscape" (optional)}, and keeps it.
     */
    public synchronized LocationInfo readServerInfoFromJson(JSONObject json) throws JSONException {
        String id = LocationUtil.normalizeId(json.getString("id"));
        EarthPosition position = new EarthPosition(json.getDouble("latitude"), json.getDouble("longitude"));
        LocationInfo info = new LocationInfo(id, json.getString("name"), (float) json.getDouble("timeZone"),
                position, json.optString("landscape", null));
        infos.put(id, info);
        return info;
    }
}
