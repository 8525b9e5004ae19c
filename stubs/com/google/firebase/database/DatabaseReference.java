// Stand-in for Firebase Realtime Database: an in-memory JSON tree shared by the whole app process. Not the real client.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paths into the shared in-memory tree; unlike the real client, a transaction here runs its
 * handler once, synchronously, and always reports it committed.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, 0);
    }

    public DatabaseReference child(String childPath) {
        List<String> full = new ArrayList<>(path);
        full.addAll(FirebaseDatabase.split(childPath));
        return new DatabaseReference(db, Collections.unmodifiableList(full));
    }

    public String getKey() {
        return key();
    }

    /** References to the same path are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && path.equals(((DatabaseReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public DatabaseReference push() {
        return child(db.pushId());
    }

    public Task<Void> setValue(Object value) {
        return db.write(path, value);
    }

    public Task<Void> removeValue() {
        return db.write(path, null);
    }

    public void runTransaction(final Transaction.Handler handler) {
        final DataSnapshot snapshot;
        synchronized (db) {
            MutableData data = new MutableData(db.get(path));
            db.write(path, handler.doTransaction(data).data.value);
            snapshot = new DataSnapshot(key(), db.get(path));
        }
        db.post(() -> handler.onComplete(null, true, snapshot));
    }
}
