/*
 * An insertion-ordered map with no size limit of its own; it is trimmed from outside through size
 * and removeOldest.
 */
package rs.lib;

import java.util.LinkedHashMap;

/**
 * Keeps entries in insertion order, so removeOldest drops the earliest put.
 */
public class BaseCache {
    private LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();

    public void put(Object key, Object value) {
        // Removing the key first moves a re-put key to the newest end, whereas LinkedHashMap.put
        // alone would keep its old place.
        map.remove(key);
        map.put(key, value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    public void removeOldest() {
        if (!map.isEmpty()) {
            map.remove(map.keySet().iterator().next());
        }
    }
}
