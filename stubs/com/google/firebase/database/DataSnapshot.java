// Stand-in for Firebase Realtime Database: an in-memory JSON tree shared by the whole app process. Not the real client.
package com.google.firebase.database;

import java.util.List;

public class DataSnapshot {

    private final String key;
    /** Part of the tree as it was at the event; never changed afterwards. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.split(path);
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), FirebaseDatabase.childAt(value, keys));
    }

    static <T> T convert(Object value, Class<T> type) {
        if (value instanceof Number && type == Long.class) {
            return type.cast(((Number) value).longValue());
        }
        if (value instanceof Number && type == Double.class) {
            return type.cast(((Number) value).doubleValue());
        }
        return type.cast(value);
    }
}
