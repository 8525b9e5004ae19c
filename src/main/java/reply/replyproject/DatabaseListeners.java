package reply.replyproject;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live database listeners of one screen and its list rows, so that the screen can remove them
 * all when it is destroyed. A listener added again on the same reference (or under the same key)
 * replaces the earlier one, so callbacks and rows that attach again do not pile up.
 */
class DatabaseListeners {

    private final HashMap<Object, Query> queries = new HashMap<>();
    private final HashMap<Object, Object> listeners = new HashMap<>();

    ValueEventListener add(Query query, ValueEventListener listener) {
        return add(query, query, listener);
    }

    ChildEventListener add(Query query, ChildEventListener listener) {
        return add(query, query, listener);
    }

    <T> T add(Object key, Query query, T listener) {
        remove(key);
        if (listener instanceof ValueEventListener) {
            query.addValueEventListener((ValueEventListener) listener);
        } else {
            query.addChildEventListener((ChildEventListener) listener);
        }
        queries.put(key, query);
        listeners.put(key, listener);
        return listener;
    }

    void remove(Object key) {
        Query query = queries.remove(key);
        Object listener = listeners.remove(key);
        if (listener instanceof ValueEventListener) {
            query.removeEventListener((ValueEventListener) listener);
        } else if (listener instanceof ChildEventListener) {
            query.removeEventListener((ChildEventListener) listener);
        }
    }

    void clear() {
        for (Object key : new ArrayList<>(queries.keySet())) {
            remove(key);
        }
    }
}
