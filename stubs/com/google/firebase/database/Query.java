// Stand-in for Firebase Realtime Database: an in-memory JSON tree shared by the whole app process. Not the real client.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    /** Child path whose value orders the children; null orders them by key. */
    private final List<String> orderBy;
    /** Highest sort value kept; null keeps all. */
    private final String endAt;
    /** How many of the last children are kept; 0 keeps all. */
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, List<String> orderBy, String endAt, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.endAt = endAt;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(db, path, FirebaseDatabase.split(childPath), endAt, limit);
    }

    public Query orderByKey() {
        return new Query(db, path, null, endAt, limit);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToLast(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(db, path, orderBy, endAt, count);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is in memory already.
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What a value listener sees: the node itself, or only the children in the window. */
    Object value() {
        if (orderBy == null && endAt == null && limit == 0) {
            return db.get(path);
        }
        Map<String, Object> window = window();
        return window.isEmpty() ? null : Collections.unmodifiableMap(window);
    }

    /** The children this query sees, in query order. */
    @SuppressWarnings("unchecked")
    Map<String, Object> window() {
        Object node = db.get(path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            children.addAll(((Map<String, Object>) node).entrySet());
        }
        Collections.sort(children, (a, b) -> {
            int c = compare(sortValue(a), sortValue(b));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        if (endAt != null) {
            children.removeIf(child -> compare(sortValue(child), endAt) > 0);
        }
        if (limit > 0 && children.size() > limit) {
            children = children.subList(children.size() - limit, children.size());
        }
        Map<String, Object> window = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            window.put(child.getKey(), child.getValue());
        }
        return window;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : FirebaseDatabase.childAt(child.getValue(), orderBy);
    }

    /** Missing first, then false, true, numbers, strings and maps. */
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
