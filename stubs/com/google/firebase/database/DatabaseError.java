// Stand-in for Firebase Realtime Database: an in-memory JSON tree shared by the whole app process. Not the real client.
// Errors are never raised in memory, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
