// Stand-in for the Firebase Realtime Database Query class: a location in the local database of
// FirebaseDatabase with an optional order and limit, which value listeners attach to.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** Path of the child whose value orders the children, or null for key order. */
    final String orderByChild;
    /** Keep only the last n children when n > 0. */
    final int limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, null, 0);
    }

    private Query(FirebaseDatabase database, List<String> path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, limitToLast);
    }

    /** Children are in key order anyway. */
    public Query orderByKey() {
        return new Query(database, path, null, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && limitToLast == other.limitToLast
                && (orderByChild == null ? other.orderByChild == null : orderByChild.equals(other.orderByChild));
    }
}
