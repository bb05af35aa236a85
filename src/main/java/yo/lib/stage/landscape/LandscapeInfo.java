package yo.lib.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.geom.Point2;
import rs.lib.geom.Size;
import rs.lib.json.JsonUtil;

/**
 * A landscape's descriptor (landscape.ywlj). dirUrl is where it lies: a .yla archive or a folder;
 * photo and mask paths are relative to it. A horizon level of -1 means unset.
 */
public class LandscapeInfo {
    private String id;
    private String type;
    private String name;
    private String description;
    private String photoSource;
    private String dirUrl;
    private String photoPath;
    private String maskPath;
    private int horizonLevel = -1;
    private boolean hasSky = true;
    private OrientationInfo portraitInfo;
    private OrientationInfo landscapeInfo;

    /**
     * Where the photo is placed on a screen of one orientation: the photo point at the screen's
     * centre and the photo size the screen shows, in full-resolution pixels.
     */
    public static class OrientationInfo {
        private Point2 pivot;
        private Size undisclosedSize;

        public void setPivot(Point2 pivot) {
            this.pivot = pivot;
        }

        public Point2 getPivot() {
            return pivot;
        }

        public void setUndisclosedSize(Size undisclosedSize) {
            this.undisclosedSize = undisclosedSize;
        }

        public Size getUndisclosedSize() {
            return undisclosedSize;
        }

        public OrientationInfo copy() {
            OrientationInfo result = new OrientationInfo();
            result.pivot = pivot == null ? null : new Point2(pivot.x, pivot.y);
            result.undisclosedSize = undisclosedSize == null ? null : new Size(undisclosedSize.width, undisclosedSize.height);
            return result;
        }

        /**
         * Same placement to within half a photo pixel (a placement read back from a view is not
         * exact).
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrientationInfo)) {
                return false;
            }
            OrientationInfo other = (OrientationInfo) o;
            return (pivot == null ? other.pivot == null
                    : other.pivot != null && near(pivot.x, other.pivot.x) && near(pivot.y, other.pivot.y))
                    && (undisclosedSize == null ? other.undisclosedSize == null
                    : other.undisclosedSize != null && near(undisclosedSize.width, other.undisclosedSize.width)
                    && near(undisclosedSize.height, other.undisclosedSize.height));
        }

        private static boolean near(float a, float b) {
            return Math.abs(a - b) < 0.5f;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            if (pivot != null) {
                o.put("pivot", new JSONObject().put("x", (double) pivot.x).put("y", (double) pivot.y));
            }
            if (undisclosedSize != null) {
                o.put("undisclosedSize", new JSONObject().put("width", (double) undisclosedSize.width)
                        .put("height", (double) undisclosedSize.height));
            }
            return o;
        }

        private static OrientationInfo fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }
            OrientationInfo result = new OrientationInfo();
            JSONObject p = o.optJSONObject("pivot");
            if (p != null) {
                result.pivot = new Point2((float) p.optDouble("x"), (float) p.optDouble("y"));
            }
            JSONObject s = o.optJSONObject("undisclosedSize");
            if (s != null) {
                result.undisclosedSize = new Size((float) s.optDouble("width"), (float) s.optDouble("height"));
            }
            return result;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhotoSource() {
        return photoSource;
    }

    public void setPhotoSource(String photoSource) {
        this.photoSource = photoSource;
    }

    public String getDirUrl() {
        return dirUrl;
    }

    public void setDirUrl(String dirUrl) {
        this.dirUrl = dirUrl;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    /**
     * The photo's file path for a folder landscape; null without a folder or photo.
     */
    public String getPhotoUrl() {
        return resolve(photoPath);
    }

    public String getMaskUrl() {
        return resolve(maskPath);
    }

    private String resolve(String path) {
        return dirUrl == null || path == null ? null : dirUrl + File.separator + path;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public boolean isHorizonLevelSet() {
        return horizonLevel != -1;
    }

    public boolean hasSky() {
        return hasSky;
    }

    public boolean wantSky() {
        return hasSky();
    }

    public void setHasSky(boolean hasSky) {
        this.hasSky = hasSky;
    }

    public OrientationInfo getPortraitInfo() {
        return portraitInfo;
    }

    public void setPortraitInfo(OrientationInfo portraitInfo) {
        this.portraitInfo = portraitInfo;
    }

    public OrientationInfo getLandscapeInfo() {
        return landscapeInfo;
    }

    public void setLandscapeInfo(OrientationInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    /**
     * Forgets the photo placement of both orientations.
     */
    public void resetDisplayModeParams() {
        portraitInfo = null;
        landscapeInfo = null;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("type", type).put("name", name).put("description", description);
        o.put("photoSource", photoSource).put("photo", photoPath).put("mask", maskPath);
        o.put("horizonLevel", horizonLevel).put("hasSky", hasSky);
        if (portraitInfo != null) {
            o.put("portrait", portraitInfo.toJson());
        }
        if (landscapeInfo != null) {
            o.put("landscape", landscapeInfo.toJson());
        }
        return o;
    }

    private void readJson(JSONObject o) {
        id = JsonUtil.getString(o, "id");
        type = JsonUtil.getString(o, "type");
        name = JsonUtil.getString(o, "name");
        description = JsonUtil.getString(o, "description");
        photoSource = JsonUtil.getString(o, "photoSource");
        photoPath = JsonUtil.getString(o, "photo");
        maskPath = JsonUtil.getString(o, "mask");
        horizonLevel = JsonUtil.getInt(o, "horizonLevel", -1);
        hasSky = JsonUtil.getBoolean(o, "hasSky", true);
        portraitInfo = OrientationInfo.fromJson(o.optJSONObject("portrait"));
        landscapeInfo = OrientationInfo.fromJson(o.optJSONObject("landscape"));
    }

    /**
     * Writes the descriptor as UTF-8 JSON; the stream stays open.
     */
    public void saveJson(OutputStream out) throws IOException {
        try {
            out.write(toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The descriptor with its dirUrl, for a parcel.
     */
    public String serializeToString() {
        try {
            return toJson().put("dirUrl", dirUrl).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void deserialize(String text) {
        try {
            JSONObject o = new JSONObject(text);
            readJson(o);
            dirUrl = JsonUtil.getString(o, "dirUrl");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a descriptor from the stream (to its end, left open); dirUrl is the landscape's path.
     */
    public static LandscapeInfo loadJson(String dirUrl, InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        LandscapeInfo info = new LandscapeInfo();
        info.readJson(new JSONObject(bytes.toString("UTF-8")));
        info.dirUrl = dirUrl;
        return info;
    }

    /**
     * A descriptor file of a folder landscape; the folder is the dirUrl.
     */
    public static LandscapeInfo loadJson(File file) throws IOException, JSONException {
        LandscapeInfo info = new LandscapeInfo();
        info.readJson(JsonUtil.fromFile(file));
        info.dirUrl = file.getParent();
        return info;
    }

    @Override
    public String toString() {
        return "[LandscapeInfo id=" + id + ", name=" + name + ", dirUrl=" + dirUrl + "]";
    }
}
