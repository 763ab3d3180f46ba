// Stand-in for the Firebase Realtime Database DataSnapshot class: an unchanging copy of one node of
// the local database of FirebaseDatabase, taken when the event happened.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    /** Tree form (TreeMap, leaf or null); nobody else holds it. */
    private final Object node;
    /** Child keys in query order, or null for key order. */
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    /** HashMap, ArrayList (keys "0".."n-1"), Long, Double, String, Boolean, or null if absent. */
    public Object getValue() {
        return FirebaseDatabase.toPublic(node);
    }

    /** Never null; the snapshot of an absent child has no value. */
    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.childPath(new ArrayList<String>(), path);
        String childKey = segments.isEmpty() ? key : segments.get(segments.size() - 1);
        return new DataSnapshot(childKey, FirebaseDatabase.getIn(node, segments), null);
    }

    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            TreeMap<String, Object> map = (TreeMap<String, Object>) node;
            for (String k : order != null ? order : new ArrayList<>(map.keySet())) {
                children.add(new DataSnapshot(k, map.get(k), null));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof TreeMap ? ((TreeMap<?, ?>) node).size() : 0;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
