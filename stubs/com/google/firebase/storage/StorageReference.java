// Stand-in for Firebase Storage: uploaded files are kept in memory for the whole app process. Not the real client.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder full = new StringBuilder(path);
        for (String key : childPath.split("/")) {
            if (!key.isEmpty()) {
                full.append(full.length() == 0 ? "" : "/").append(key);
            }
        }
        return new StorageReference(storage, full.toString());
    }

    /** Reads the whole content at once; the task fails when it cannot be read. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            // The app gives no Context, so use the running application's.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new Exception("no content");
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            synchronized (storage) {
                storage.files.put(path, bytes.toByteArray());
            }
            source.setResult(new UploadTask.TaskSnapshot(path));
        } catch (Exception e) {
            source.setException(new Exception("Could not read " + uri + ": " + e.getMessage()));
        }
        return source.getTask();
    }
}
