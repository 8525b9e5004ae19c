// Stand-in for Firebase Storage: uploaded files are kept in memory for the whole app process. Not the real client.
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask {

    private static final String BUCKET = "reply-app.appspot.com";

    private UploadTask() {
    }

    public static class TaskSnapshot {

        private final String path;

        TaskSnapshot(String path) {
            this.path = path;
        }

        /** Firebase's download-URL form; nothing answers at that address here. */
        public Uri getDownloadUrl() {
            return Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + BUCKET + "/o/" + Uri.encode(path) + "?alt=media");
        }
    }
}
