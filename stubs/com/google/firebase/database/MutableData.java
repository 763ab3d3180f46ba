// Stand-in for the Firebase Realtime Database MutableData class: the node given to a transaction,
// filled with the node's current contents, that the handler changes in place.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class MutableData {
    /** holder[0] is the whole transaction node (tree form, or null). */
    private final Object[] holder;
    /** Where this MutableData sits below the transaction node. */
    private final List<String> path;

    MutableData(Object node) {
        this(new Object[] {node}, new ArrayList<String>());
    }

    private MutableData(Object[] holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(holder, FirebaseDatabase.childPath(this.path, path));
    }

    public void setValue(Object value) {
        holder[0] = FirebaseDatabase.setIn(holder[0], path, 0, FirebaseDatabase.normalise(value));
    }

    Object getNode() {
        return holder[0];
    }
}
