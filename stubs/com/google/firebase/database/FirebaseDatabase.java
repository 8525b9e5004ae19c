// Stand-in for Firebase Realtime Database: an in-memory JSON tree shared by the whole app process. Not the real client.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * Holds the whole tree in memory and posts listener events to the main thread; unlike the real
 * client, nothing is persisted or sent to a server.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime = -1;

    /**
     * The whole tree: null, a leaf (String, Long, Double, Boolean) or an unmodifiable sorted map of
     * key to such values. Maps are never changed in place, so snapshots can share them.
     */
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized Object get(List<String> path) {
        return childAt(root, path);
    }

    /** Replaces the value at path (null removes it), then queues the events it causes. */
    synchronized Task<Void> write(List<String> path, Object value) {
        root = with(root, path, 0, normalize(value));
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
        // Unlike the real client, whose task completes when the server confirms the write, this
        // task is already complete when it is returned.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Exactly one of the two listeners is set. Posts the initial events. */
    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener);
        registration.update();
        if (!once) {
            registrations.add(registration);
        }
    }

    /** Stops a listener's events, including those already queued. */
    synchronized void unlisten(Object listener) {
        // A listener is removed from every query here, whatever query it is removed through; the
        // real client removes it only for that query.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.valueListener == listener || registration.childListener == listener) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    void post(Runnable runnable) {
        mainThread.post(runnable);
    }

    /** 8 characters of time, then 12 random ones, incremented instead within one millisecond. */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastRandom.length - 1;
            while (i > 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < lastRandom.length; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    static Object childAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Turns a value given by the app into tree form: integral numbers become Long, empty maps null. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) {
                return Long.valueOf((long) d);
            }
            return Double.valueOf(d);
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : Collections.unmodifiableMap(map);
        }
        // The real client also accepts lists and plain objects, mapping their fields; here
        // anything but null, strings, booleans, numbers and maps throws.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    /** Copy of node with the value at path replaced; nodes left empty disappear. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        String key = path.get(depth);
        Object child = with(map.get(key), path, depth + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    /** A listener with what it was last given, so each write can raise only the differences. */
    private final class Registration {
        private final Query query;
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;
        private boolean fired;
        private volatile boolean removed;
        private Object lastValue;
        private Map<String, Object> lastWindow = Collections.emptyMap();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        /** Queues an event that is dropped if the listener is removed first. */
        private void raise(Runnable event) {
            post(() -> {
                if (!removed) {
                    event.run();
                }
            });
        }

        void update() {
            if (valueListener != null) {
                Object value = query.value();
                if (!fired || !Objects.equals(value, lastValue)) {
                    fired = true;
                    lastValue = value;
                    final DataSnapshot snapshot = new DataSnapshot(query.key(), value);
                    raise(() -> valueListener.onDataChange(snapshot));
                }
                return;
            }
            // Child listeners here never get onChildMoved, which the real client raises when a
            // child's place in the order changes.
            Map<String, Object> window = query.window();
            for (Map.Entry<String, Object> entry : lastWindow.entrySet()) {
                if (!window.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    raise(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : window.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                final String previousKey = previous;
                if (!lastWindow.containsKey(entry.getKey())) {
                    raise(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(lastWindow.get(entry.getKey()), entry.getValue())) {
                    raise(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = entry.getKey();
            }
            lastWindow = window;
        }
    }
}
