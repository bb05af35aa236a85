/*
 * Wraps org.json reads so that a missing key or a null object gives back null or a default. It
 * also wraps put and file loading: fromFile reads a whole file as UTF-8 and parses it, and toText
 * and toJsonString turn an object back into text.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import rs.lib.util.StreamUtil;

/**
 * Lenient readers: a missing key or a null object gives null or the default instead of an
 * exception.
 */
public class JsonUtil {
    public static JSONArray getArray(JSONObject o, String key) {
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONObject getObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static Object getItem(JSONArray array, int index) {
        return array == null ? null : array.opt(index);
    }

    public static String getString(JSONObject o, String key) {
        // Checking has and isNull makes a JSON null give null, because optString alone would
        // return the text "null"; a number comes back as its text.
        if (o == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        return o.optString(key);
    }

    public static int getInt(JSONObject o, String key) {
        return getInt(o, key, 0);
    }

    public static int getInt(JSONObject o, String key, int defaultValue) {
        // optInt also coerces numeric strings and truncates decimals; a value that can't be read
        // as a number gives the default.
        return o == null ? defaultValue : o.optInt(key, defaultValue);
    }

    public static float getFloat(JSONObject o, String key) {
        // NaN as the default lets callers tell a missing key apart from a real 0.
        return getFloat(o, key, Float.NaN);
    }

    public static float getFloat(JSONObject o, String key, float defaultValue) {
        // A missing key returns defaultValue directly, while a null or non-numeric value falls
        // back to it through optDouble.
        if (o == null || !o.has(key)) {
            return defaultValue;
        }
        return (float) o.optDouble(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject o, String key, boolean defaultValue) {
        return o == null ? defaultValue : o.optBoolean(key, defaultValue);
    }

    public static void put(JSONObject o, String key, String value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            // Turns the checked JSONException, thrown for example on a null key, into an unchecked
            // one.
            throw new RuntimeException(e);
        }
    }

    public static JSONObject fromFile(File file) throws IOException, JSONException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[(int) file.length()];
            int offset = 0;
            // The loop is needed because read may return fewer bytes than asked for; if the file
            // shrinks, -1 stops it and only the offset bytes read so far are parsed.
            while (offset < buffer.length) {
                int n = in.read(buffer, offset, buffer.length - offset);
                if (n < 0) {
                    break;
                }
                offset += n;
            }
            return new JSONObject(new String(buffer, 0, offset, "UTF-8"));
        } finally {
            // Closes the stream whether parsing succeeds or throws.
            StreamUtil.close(in);
        }
    }

    /**
     * Indented text, for logs.
     */
    public static String toText(JSONObject o) {
        try {
            // toString(2) indents by two spaces; if it throws, the compact form is used instead.
            return o.toString(2);
        } catch (JSONException e) {
            return o.toString();
        }
    }

    public static String toJsonString(JSONObject o) {
        return o.toString();
    }
}
