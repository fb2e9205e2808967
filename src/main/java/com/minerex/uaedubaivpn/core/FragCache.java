package com.minerex.uaedubaivpn.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that a fragment keeps while its view is gone, by fragment name and key.
 */
public class FragCache {

    private static final Map<String, String> values = new HashMap<>();

    public static void put(String fragment, String key, String value) {
        // The map key is fragment + "/" + key, so ("a/b", "c") and ("a", "b/c") share one entry.
        values.put(fragment + "/" + key, value);
    }
}
