// Stand-in for the Firebase Realtime Database DatabaseReference class: a location in the local
// database of FirebaseDatabase that can be read, listened to and written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** path may hold several segments separated by '/'. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.childPath(this.path, path));
    }

    /** Each key (which may be a path) replaces that child; a null value deletes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public void runTransaction(Transaction.Handler handler) {
        database.transaction(path, handler);
    }
}
