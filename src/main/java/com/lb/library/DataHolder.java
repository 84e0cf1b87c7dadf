package com.lb.library;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory hand-over slots, e.g. for a Bitmap too large for an Intent.
 */
public class DataHolder {

    private static final Map<String, Object> data = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    /** The value under key; remove takes it out of its slot. */
    public static synchronized Object get(String key, boolean remove) {
        return remove ? data.remove(key) : data.get(key);
    }
}
