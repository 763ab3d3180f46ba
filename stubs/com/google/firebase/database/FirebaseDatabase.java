// Stand-in for the Firebase Realtime Database client: an in-memory tree kept in a file, so that the
// app's own code runs without Google's service.
//
// The whole tree is loaded from <files dir>/firebase_database.json at first use and written back
// after every write. Inner nodes are TreeMaps in Firebase key order, leaves are Long, Double,
// String or Boolean; an empty node does not exist. Value listeners are called on the Android main
// thread. The stand-in also plays the part of the server for the streak counts (see
// computeStreakCounts).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.firecracker.common.Model.UserDate;
import me.firecracker.common.TheApp;

public class FirebaseDatabase {
    private static final String LOG_TAG = "FirebaseDatabase";
    private static final String FILE_NAME = "firebase_database.json";
    private static FirebaseDatabase sInstance;

    /**
     * Firebase key order: keys that are 32-bit integers come first, by number; then the other keys
     * as strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private final Object lock = new Object();
    private boolean loaded;
    /** The root node: a TreeMap, or null when the database is empty. */
    private Object root;
    private final ArrayList<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** The tree is always kept in a file, so this changes nothing. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // ---- paths and values ----

    static List<String> childPath(List<String> base, String path) {
        ArrayList<String> result = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                result.add(segment);
            }
        }
        return result;
    }

    private static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns a value given by the app into the tree form: maps and lists become TreeMaps (a list's
     * children are keyed "0".."n-1"), whole numbers become Long, null and empty nodes become null.
     */
    static Object normalise(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalise(list.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Firebase stand-in cannot store a " + value.getClass().getName());
    }

    /**
     * Turns a tree node into what DataSnapshot.getValue returns: HashMap, or ArrayList when the
     * keys are exactly "0".."n-1"; leaves as they are. Always a fresh copy.
     */
    static Object toPublic(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<String, Object> map = (TreeMap<String, Object>) node;
        boolean isArray = true;
        int i = 0;
        for (String key : map.keySet()) {
            if (!key.equals(String.valueOf(i))) {
                isArray = false;
                break;
            }
            i++;
        }
        if (isArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object child : map.values()) {
                list.add(toPublic(child));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), toPublic(e.getValue()));
        }
        return result;
    }

    static Object copy(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    static Object getIn(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = ((TreeMap<String, Object>) node).get(segment);
        }
        return node;
    }

    /**
     * Puts value (tree form, null deletes) at path below node, creating inner nodes and dropping
     * the ones left empty. Returns the new node.
     */
    static Object setIn(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = setIn(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- reading and listening ----

    /** Snapshot of the query's location, ordered and limited as the query says. */
    DataSnapshot snapshot(Query query) {
        synchronized (lock) {
            load();
            List<String> path = query.path;
            String key = path.isEmpty() ? null : path.get(path.size() - 1);
            Object node = copy(getIn(root, path));
            if (!(node instanceof TreeMap) || (query.orderByChild == null && query.limitToLast <= 0)) {
                return new DataSnapshot(key, node, null);
            }
            final TreeMap<String, Object> map = (TreeMap<String, Object>) node;
            ArrayList<String> keys = new ArrayList<>(map.keySet());
            if (query.orderByChild != null) {
                final List<String> childPath = childPath(new ArrayList<String>(), query.orderByChild);
                // Stable sort, so equal values keep key order.
                Collections.sort(keys, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return compareValues(getIn(map.get(a), childPath), getIn(map.get(b), childPath));
                    }
                });
            }
            if (query.limitToLast > 0 && keys.size() > query.limitToLast) {
                keys = new ArrayList<>(keys.subList(keys.size() - query.limitToLast, keys.size()));
            }
            TreeMap<String, Object> kept = new TreeMap<>(KEY_ORDER);
            for (String k : keys) {
                kept.put(k, map.get(k));
            }
            return new DataSnapshot(key, kept.isEmpty() ? null : kept, keys);
        }
    }

    /** Firebase value order: null, false, true, numbers, strings, then nodes with children. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        synchronized (lock) {
            registrations.add(registration);
        }
        deliver(registration);
    }

    void removeListener(Query query, ValueEventListener listener) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.sameAs(query)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = snapshot(registration.query);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Calls every listener whose location contains, or lies below, one of the written paths. */
    private void notifyWritten(List<List<String>> written) {
        ArrayList<Registration> affected = new ArrayList<>();
        synchronized (lock) {
            for (Registration r : registrations) {
                for (List<String> path : written) {
                    if (overlaps(r.query.path, path)) {
                        affected.add(r);
                        break;
                    }
                }
            }
        }
        for (Registration r : affected) {
            deliver(r);
        }
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- writing ----

    /** Shallow merge: each key (which may be a path) replaces that child; a null value deletes it. */
    void update(List<String> path, Map<String, Object> values) {
        ArrayList<List<String>> written = new ArrayList<>();
        synchronized (lock) {
            load();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                List<String> target = childPath(path, e.getKey());
                root = setIn(root, target, 0, normalise(e.getValue()));
                written.add(target);
            }
            written.addAll(computeStreakCounts(written));
            save();
        }
        notifyWritten(written);
    }

    void transaction(List<String> path, final Transaction.Handler handler) {
        ArrayList<List<String>> written = new ArrayList<>();
        boolean committed;
        synchronized (lock) {
            load();
            MutableData data = new MutableData(copy(getIn(root, path)));
            Transaction.Result result = handler.doTransaction(data);
            committed = result != null && result.success;
            if (committed) {
                root = setIn(root, path, 0, result.data.getNode());
                written.add(path);
                written.addAll(computeStreakCounts(written));
                save();
            }
        }
        if (committed) {
            notifyWritten(written);
        }
        final boolean done = committed;
        final DataSnapshot snapshot = snapshot(new Query(this, path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, done, snapshot);
            }
        });
    }

    // ---- streak counts (the part a server function would do) ----

    /**
     * The app writes only cvStreaks/<uid>/days/<yyyy-MM-dd> = "correct" | "incorrect" (Streak.push,
     * with the key for the user's current day from UserDate) and reads back currentStreakCount and
     * maxStreakCount from cvStreaks/<uid>. Whenever a days node is written, both are computed
     * from it (as Long), following the app's own local rule in FirebaseStorage.pushCVStreak (a
     * correct answer within 48 hours of the previous one adds one, an incorrect one resets to 0):
     * - a streak day is a day whose value is "correct";
     * - currentStreakCount: the number of consecutive streak days ending today (the user's day as
     *   UserDate gives it). When today has no entry yet the run ending yesterday counts, so the
     *   streak only breaks after a whole day is missed or an "incorrect" day;
     * - maxStreakCount: the longest run of consecutive streak days anywhere in days.
     * Returns the paths of the nodes it changed.
     */
    private List<List<String>> computeStreakCounts(List<List<String>> written) {
        ArrayList<String> uids = new ArrayList<>();
        for (List<String> path : written) {
            if (path.isEmpty() || (path.size() == 1 && path.get(0).equals("cvStreaks"))) {
                Object all = getIn(root, childPath(new ArrayList<String>(), "cvStreaks"));
                if (all instanceof TreeMap) {
                    uids.addAll(((TreeMap<String, Object>) all).keySet());
                }
            } else if (path.get(0).equals("cvStreaks") && (path.size() == 2 || path.get(2).equals("days"))) {
                uids.add(path.get(1));
            }
        }
        ArrayList<List<String>> changed = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (String uid : uids) {
            List<String> userPath = childPath(childPath(new ArrayList<String>(), "cvStreaks"), uid);
            Object days = getIn(root, childPath(userPath, "days"));
            if (!(days instanceof TreeMap)) {
                continue;
            }
            TreeMap<String, Object> dayMap = (TreeMap<String, Object>) days;

            Calendar day = Calendar.getInstance();
            day.setTime(new UserDate().getDateForComparison());
            if (!dayMap.containsKey(format.format(day.getTime()))) {
                day.add(Calendar.DAY_OF_MONTH, -1);
            }
            long current = 0;
            while ("correct".equals(dayMap.get(format.format(day.getTime())))) {
                current++;
                day.add(Calendar.DAY_OF_MONTH, -1);
            }

            // yyyy-MM-dd keys sort by date.
            ArrayList<String> keys = new ArrayList<>(dayMap.keySet());
            Collections.sort(keys);
            long max = 0;
            long run = 0;
            String previousCorrect = null;
            for (String key : keys) {
                Date date;
                try {
                    date = format.parse(key);
                } catch (ParseException e) {
                    continue;
                }
                if (!"correct".equals(dayMap.get(key))) {
                    run = 0;
                    previousCorrect = null;
                    continue;
                }
                Calendar before = Calendar.getInstance();
                before.setTime(date);
                before.add(Calendar.DAY_OF_MONTH, -1);
                run = format.format(before.getTime()).equals(previousCorrect) ? run + 1 : 1;
                previousCorrect = key;
                max = Math.max(max, run);
            }

            root = setIn(root, childPath(userPath, "currentStreakCount"), 0, current);
            root = setIn(root, childPath(userPath, "maxStreakCount"), 0, Math.max(max, current));
            changed.add(userPath);
        }
        return changed;
    }

    // ---- the file ----

    private File file() {
        return new File(TheApp.getStaticApplicationContext().getFilesDir(), FILE_NAME);
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        File f = file();
        if (!f.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                byte[] bytes = new byte[(int) f.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) break;
                    read += n;
                }
                root = normalise(fromJson(new JSONObject(new String(bytes, 0, read, "UTF-8"))));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Log.e(LOG_TAG, "Could not read " + f, e);
        }
    }

    private void save() {
        File f = file();
        File tmp = new File(f.getPath() + ".tmp");
        try {
            Object json = toJson(root);
            String text = (json instanceof JSONObject ? json : new JSONObject()).toString();
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(f)) {
                throw new IOException("rename failed");
            }
        } catch (IOException | JSONException e) {
            Log.e(LOG_TAG, "Could not write " + f, e);
        }
    }

    private static Object toJson(Object node) throws JSONException {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) node).entrySet()) {
            json.put(e.getKey(), toJson(e.getValue()));
        }
        return json;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (!(json instanceof JSONObject)) {
            return json == JSONObject.NULL ? null : json;
        }
        JSONObject object = (JSONObject) json;
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }
}
