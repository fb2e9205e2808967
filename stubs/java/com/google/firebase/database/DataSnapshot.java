// Stand-in for the Android Firebase SDK (not served by the reachable registries): the Realtime
// Database is read over HTTP as <database url>/<path>.json, and the values are handed to the
// listeners on the main thread.
package com.google.firebase.database;

import java.util.Collection;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        }
        return value instanceof Collection ? ((Collection<?>) value).size() : 0;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only casts; the SDK also maps values onto bean classes.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
