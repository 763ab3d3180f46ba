/*
 * Keeps per-user study data in sync with the Firebase Realtime Database through one shared
 * instance: snooze states, correct-answer streaks, per-assignment progress, the default product
 * tree and the week's topics. Nothing can be read or written until auth signs in with the current
 * user's custom token; only then are the database paths set and a value listener attached to each
 * one. Each listener copies what the server sends into a field or map on this object, which the
 * public getters return. The push and write methods send local changes back to the server. unauth
 * removes the listeners, signs out and clears the paths, so the next sync signs in again.
 */
package me.firecracker.common.Network;

import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get the single instance through getInstance; the fields below are filled in by the
 * database listeners and read through the getters.
 */
public class FirebaseStorage implements IFirebaseStorage{
    private DatabaseReference rootRef;
    private DatabaseReference snoozesRef;
    private DatabaseReference cvStreaksRef;
    private Query cvStreaksMaxQuery;
    /**
     * Highest maxStreakCount found across all users by cvStreaksMaxQuery. It stays 0 until that
     * query delivers a Long value.
     */
    private int maxStreakCount;
    /**
     * This user's streak, set by the streak listener and by pushCVStreak; null until one of them
     * runs.
     */
    private Streak cvStreak;
    private DatabaseReference userRef;
    private DatabaseReference weeklyTopicsRef;
    private Query weeklyTopicsQuery;
    /**
     * Snooze states by assignment id. Every access locks this map, because the listener rebuilds
     * it while other code reads it.
     */
    private HashMap<Integer,SnoozeState> snoozesStates = new HashMap<>();
    /**
     * Progress JSON by assignment id, holding "answered" and possibly "startedAt" and
     * "completedAt". It is written locally by writeTasksProgress and overwritten by the
     * per-assignment listeners.
     */
    private HashMap<Integer,JSONObject> todoProgressesCache = new HashMap<>();
    /**
     * Raw weekly-topics node as last read from the server, keyed by date string; pushWeeklyTopic
     * adds to it and writes the whole map back.
     */
    private Map<String, Object> weeklyTopicsMap = new HashMap<>();
    /**
     * Distinct topic ids from days since the week start, rebuilt on each weekly-topics update.
     */
    private ArrayList<Integer> weeklyTopicIds = new ArrayList<>();

    private ValueEventListener mSnoozeValueEventListener = null;
    private ValueEventListener mStreakValueEventListener = null;
    private ValueEventListener mStreakMaxValueEventListener = null;
    private ValueEventListener mUserRefValueEventListener = null;
    private ValueEventListener mWeeklyTopicsValueEventListener = null;
    private static FirebaseStorage sharedInstance;


    private static final String LOG_TAG = "FirebaseStorage";
    private DatabaseReference todoProgressesRef;
    private DefaultProductTree defaultProductTree;
    /**
     * Progress listeners by assignment id, held weakly so they can be removed later; a listener
     * that has already been collected is no longer reachable from here.
     */
    private HashMap<Integer, WeakReference<ValueEventListener>> mValueEventListenerCache = new HashMap<>();

    /**
     * Held weakly, so a callback whose owner is gone is simply not called.
     */
    private WeakReference<IFirebaseStorage.OnWeeklyTopicsUpdatedListener> mOnWeeklyTopicsUpdatedListener = null;


    /**
     * Persistence must be enabled before any other use of the database instance, which is why it
     * is done here, once, inside the singleton constructor.
     */
    private FirebaseStorage() {
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Creates the single instance lazily while holding a lock, so concurrent first calls share one
     * object.
     */
    public static FirebaseStorage getInstance() {
        synchronized ("FirebaseStorage") {
            if (FirebaseStorage.sharedInstance == null) {
                FirebaseStorage.sharedInstance = new FirebaseStorage();
            }
            return FirebaseStorage.sharedInstance;
        }
    }

    @Override
    public SnoozeState createSnoozeState(int assignmentId, int assignmentState, int[] studiedQuestionsIndex, int[] studiedQuestions) {
        return new FirebaseSnoozeState(assignmentId, assignmentState, studiedQuestionsIndex, studiedQuestions);
    }

    /**
     * Does nothing unless there is a current user with a Firebase token. In that case the paths
     * stay null, so isReady stays false and sync keeps calling auth.
     */
    private void auth() {
        final User user = ServerAPI.getInstance().getCurrentUser();
        if (user!=null) {
            final int userId = user.getId();
            String firebaseToken = user.getFirebaseToken();
            if (firebaseToken!=null) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.signInWithCustomToken(firebaseToken)
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@NonNull Task task) {
                                Log.d(LOG_TAG, "FirebaseStorage: Firebase login succeeded: " + task.isSuccessful());
                                if (!task.isSuccessful()) {
                                    task.getException().printStackTrace();
                                    String msg = task.getException().getMessage();
                                    if (TheApp.isTesting()) {
                                        MessageDialog.ShowMessage(TheApp.getSavedContext(), "FirebaseStorage.auth", msg, "FirebaseStorage.auth test");
                                    }
                                    TheApp.getInstance().Crashlytics_logException(new Exception("FirebaseStorage.auth "+msg));
                                    return;
                                }
                                // These paths and listeners are set up only after sign-in
                                // succeeded. A failure is logged and reported, and the paths
                                // stay null so a later sync signs in again.
                                snoozesRef = rootRef.child("snoozes/" + userId);
                                readSnoozeStates();
                                cvStreaksRef = rootRef.child("cvStreaks/"+userId);
                                // Sorts every user's streak node by maxStreakCount and keeps only
                                // the last one, which is the user with the highest max.
                                cvStreaksMaxQuery = rootRef.child("cvStreaks").orderByChild("maxStreakCount").limitToLast(1);
                                readCVStreaks();
                                todoProgressesRef = rootRef.child("todoProgresses");
                                readTaskProgress();

                                userRef = rootRef.child("users/" + userId);
                                readUserSettings();
                                weeklyTopicsRef = userRef.child("weeklyTopics");
                                // The week's topic keys are dates, so sorting by key and keeping
                                // the last `days` entries selects the most recent days. For
                                // example, if daysFromWeekStart returns 3, only the three latest
                                // keys are fetched.
                                Date now = UserDate.getNowDayDate();
                                int days = UserDate.daysFromWeekStart(now);
                                weeklyTopicsQuery = weeklyTopicsRef.orderByKey().limitToLast(days);
                                readWeeklyTopics();
                            }
                        });
            }
        }
    }

    /**
     * If any of the three core paths is missing, sync signs in instead, and the sign-in callback
     * attaches all listeners. Otherwise the listeners are re-attached for the current user's data.
     * Weekly topics are not re-read here.
     */
    public void sync() {
        if (snoozesRef == null || cvStreaksRef == null || todoProgressesRef == null) {
            auth();
            return;
        }
        readSnoozeStates();
        readCVStreaks();
        readTaskProgress();
        readUserSettings();
    }

    /**
     * Each listener is detached only if both it and its path exist. Progress listeners are
     * detached one child path at a time, by assignment id.
     */
    public void unauth() {
        if (mSnoozeValueEventListener!=null && snoozesRef!=null) {
            snoozesRef.removeEventListener(mSnoozeValueEventListener);
        }
        if (mStreakValueEventListener!=null && cvStreaksRef!=null) {
            cvStreaksRef.removeEventListener(mStreakValueEventListener);
        }
        if (mUserRefValueEventListener!=null && userRef!=null) {
            userRef.removeEventListener(mUserRefValueEventListener);
        }
        if (mStreakMaxValueEventListener!=null && cvStreaksMaxQuery!=null) {
            cvStreaksMaxQuery.removeEventListener(mStreakMaxValueEventListener);
        }
        if (mWeeklyTopicsValueEventListener!=null && weeklyTopicsQuery!=null) {
            weeklyTopicsQuery.removeEventListener(mWeeklyTopicsValueEventListener);
        }
        if (todoProgressesRef!=null) {
            for (Map.Entry<Integer, WeakReference<ValueEventListener>> e : mValueEventListenerCache.entrySet()) {
                ValueEventListener l = e.getValue() != null ? e.getValue().get() : null;
                if (l != null) {
                    todoProgressesRef.child(""+e.getKey()).removeEventListener(l);
                }
            }
        }
        mValueEventListenerCache.clear();
        if (rootRef!=null) {
            FirebaseAuth.getInstance().signOut();
        }
        // Clearing these paths makes isReady false and makes the next sync call auth again.
        snoozesRef = null;
        cvStreaksRef = null;
        todoProgressesRef = null;
        userRef = null;
    }

    /**
     * With a null id set, this returns all of the current user's assignments; otherwise it returns
     * only those whose id is in the set. Null entries are skipped. When there is no user or no
     * assignment list, the result is empty.
     */
    private ArrayList<Assignment> progressTasks(Set<Integer> assignmentIds) {
        ArrayList<Assignment> tasks;
        if (ServerAPI.getInstance().getCurrentUser()==null || ServerAPI.getInstance().getCurrentUser().getAssignments()==null) {
            tasks = new ArrayList<>();
        } else {
            tasks = new ArrayList<>();
            for (Assignment a : ServerAPI.getInstance().getCurrentUser().getAssignments()) {
                if (a == null) continue;
                if (assignmentIds == null || assignmentIds.contains(a.getId())) {
                    tasks.add(a);
                }
            }
        }
        return tasks;
    }
    private void readTaskProgress() {
        if (todoProgressesRef==null) return;
        ArrayList<Assignment> tasks = progressTasks(null);
        // Cached progress is carried over only for ids that still belong to the user. A new id
        // maps to null, so its progress reads as null until its listener fires.
        HashMap<Integer, JSONObject> idsWithInfo = new HashMap<>();
        ArrayList<Integer> ids = new ArrayList<>();
        for (Assignment task : tasks) {
            ids.add(task.getId());
            idsWithInfo.put(task.getId(), todoProgressesCache.get(task.getId()));
        }
        todoProgressesCache.clear();
        Set<Map.Entry<Integer, JSONObject>> set = idsWithInfo.entrySet();
        for (Map.Entry<Integer, JSONObject> v : set) {
            todoProgressesCache.put(v.getKey(), v.getValue());
        }
        for (final Integer id : ids) {
            DatabaseReference ref = todoProgressesRef.child(""+id);
            Log.d(LOG_TAG, "readRefreshTaskProgress addValueEventListener id="+id+" refIsNull="+(ref==null));
            // If no reference came back, the local progress is written first and the reference is
            // fetched again.
            if (ref==null) {
                User user = ServerAPI.getInstance().getCurrentUser();
                if (user != null) {
                    writeTasksProgress(user.getAssignmentById(id));
                    ref = todoProgressesRef.child("" + id);
                }
            }
            if (ref!=null) {
                // Removing the previous listener for the same id keeps repeated calls from
                // stacking listeners on one path.
                WeakReference<ValueEventListener> l = mValueEventListenerCache.get(id);
                if (l != null && l.get() != null) {
                    ref.removeEventListener(l.get());
                }
                ValueEventListener listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot != null) {
                            DataSnapshot answered = snapshot.child("answered");
                            if (answered != null) {
                                try {
                                    JSONObject json = new JSONObject();
                                    int assignmentId = Integer.parseInt(snapshot.getKey());
                                    for (DataSnapshot childSnapshot : answered.getChildren()) {
                                        String questionId = childSnapshot.getKey();
                                        int qId = -1;
                                        try {
                                            // Question keys that are not integers are skipped.
                                            // Scores that are not integers are also dropped.
                                            qId = Integer.parseInt(questionId);
                                        } catch (NumberFormatException e) {
                                        }
                                        if (qId == -1) continue;
                                        String score = childSnapshot.getValue().toString();
                                        if (score != null) {
                                            try {
                                                int scoreInt = Integer.parseInt(score);
                                                json.put(questionId, scoreInt);
                                            } catch (NumberFormatException e) {

                                            }
                                        }
                                    }
                                    // The main screen is refreshed only when the answers differ
                                    // from the cached ones, compared as JSON text, or when nothing
                                    // was cached yet.
                                    JSONObject old_answered = answeredFromTodoProgressForAssignment(assignmentId);
                                    if (old_answered == null || !json.toString().equals(old_answered.toString())) {
                                        Log.d(LOG_TAG, "readRefreshTaskProgress READ changed json="+json.toString());
                                        TheApp.getInstance().updateUIMainScreen();
                                    }
                                    JSONObject new_json = new JSONObject();
                                    // Only startedAt and completedAt are copied from the raw node.
                                    // The answers come from the filtered JSON built above.
                                    HashMap map = (HashMap)snapshot.getValue();
                                    if (map!=null) {
                                        new_json.put("startedAt", map.get("startedAt"));
                                        new_json.put("completedAt", map.get("completedAt"));
                                    }
                                    new_json.put("answered",json);
                                    // The server's view replaces whatever was cached locally for
                                    // this assignment.
                                    todoProgressesCache.put(assignmentId, new_json);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(LOG_TAG, "FirebaseStorage readRefreshTaskProgress: " + error.toString());
                    }
                };
                ref.addValueEventListener(listener);
                mValueEventListenerCache.put(id, new WeakReference<ValueEventListener>(listener));
            }
        }
    }

    /**
     * Returns null if the assignment has no cached progress yet.
     */
    public JSONObject todoProgressForAssignmentId(int id) {
        return todoProgressesCache.get(id);
    }

    /**
     * Returns null when there is no cached progress or it has no "answered" object.
     */
    public JSONObject answeredFromTodoProgressForAssignment(int id) {
        JSONObject json = todoProgressesCache.get(id);
        JSONObject answered = null;
        if (json!=null) {
            try {
                answered = json.getJSONObject("answered");
            } catch (JSONException e) {
            }
        }
        return answered;
    }

    /**
     * Re-attaches the progress listeners first, so the cache is trimmed to current assignments.
     * Then it writes the local progress of the selected assignments; nothing is written before
     * sign-in.
     */
    public void updateTasksProgress(Set<Integer> assignmentIds) {
        readTaskProgress();
        if (todoProgressesRef==null) return;
        ArrayList<Assignment> tasks = progressTasks(assignmentIds);
        for (Assignment task : tasks) {
            writeTasksProgress(task);
        }
    }

    public void updateTasksProgress(int assignmentId) {
        HashSet<Integer> assignmentIds = new HashSet<>();
        assignmentIds.add(assignmentId);
        updateTasksProgress(assignmentIds);
    }

    /**
     * The cache is updated before the write, so reads on this device see the new progress right
     * away. Null progress from the assignment means nothing is written.
     */
    private void writeTasksProgress(Assignment task) {
        if (task==null) return;
        try {
            JSONObject json = task.progressForFirebase();
            if (json != null) {
                DatabaseReference ref = todoProgressesRef.child(""+task.getId());
                Log.d(LOG_TAG, "updateChildValuesByJson id="+task.getId());
                todoProgressesCache.put(task.getId(), json);
                writeChildValuesByJson(ref, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Jackson turns the JSON text into a map. updateChildren then changes only the keys in that
     * map and leaves the node's other children as they are.
     */
    private static void writeChildValuesByJson(DatabaseReference ref, JSONObject json) {
        if (ref==null || json==null) return;
        try {
            HashMap<String, Object> map = new ObjectMapper().readValue(json.toString(), HashMap.class);
            Log.d(LOG_TAG, "updateChildValuesByJson map="+map.toString());
            ref.updateChildren(map);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier snooze listener, so only one is attached to snoozes/<userId>.
     */
    private void readSnoozeStates() {
        if (snoozesRef!=null) {
            if (mSnoozeValueEventListener!=null) {
                snoozesRef.removeEventListener(mSnoozeValueEventListener);
            }
            mSnoozeValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot!=null) {
                        Log.d(LOG_TAG, "onDataChange snapshot="+snapshot.toString());
                        // A snapshot with no children leaves the cached states untouched rather
                        // than clearing them.
                        if (snapshot.getChildrenCount()>0) {
                            synchronized (snoozesStates) {
                                snoozesStates.clear();
                                for (DataSnapshot childSnapshot : snapshot.getChildren()) {
                                    String assignmentIdStr = childSnapshot.getKey();
                                    try {
                                        int assignmentId = Integer.parseInt(assignmentIdStr);
                                        // Entries are kept only for assignments the current user
                                        // has. Keys that are not integers are logged and skipped.
                                        if (ServerAPI.getInstance().getCurrentUser() == null) {
                                            continue;
                                        }
                                        if (ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignmentId) == null) {
                                            continue;
                                        }

                                        SnoozeState state = FirebaseSnoozeState.stateFromSnapshot(childSnapshot, assignmentId);
                                        if (state != null) {
                                            snoozesStates.put(assignmentId, state);
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(LOG_TAG, "FirebaseStorage mSnoozeValueEventListener: " + error.toString());
                }
            };
            snoozesRef.addValueEventListener(mSnoozeValueEventListener);
        }

    }

    /**
     * Hands each cached state to its assignment. Returns true if at least one assignment reports
     * that pullSnoozeState changed it, and false when there is no user.
     */
    public boolean updateSnoozeStates() {
        boolean updated = false;
        User user = ServerAPI.getInstance().getCurrentUser();
        if (user==null) return updated;
        synchronized (snoozesStates) {
            for (SnoozeState state : snoozesStates.values()) {
                Assignment a = user.getAssignmentById(state.getAssignmentId());
                if (a!=null && a.pullSnoozeState(state)) {
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Ignored before sign-in. The state is written under snoozes/<userId>/<assignmentId>.
     */
    public void pushSnoozeState(SnoozeState state) {
        if (state==null || snoozesRef==null) return;
        DatabaseReference ref = snoozesRef.child(""+state.getAssignmentId());
        FirebaseSnoozeState fState = (FirebaseSnoozeState)state;
        fState.push(ref);
    }

    public SnoozeState snoozeStateForAssignmentId(int assignmentId) {
        synchronized (snoozesStates) {
            if (snoozesStates==null) {
                return null;
            } else {
                return snoozesStates.get(assignmentId);
            }
        }
    }

    /**
     * True only after a successful sign-in has set the snoozes path.
     */
    public boolean isReady() {
        return rootRef!=null && snoozesRef!=null;
    }

    /**
     * Returns 0 until a streak has been read or pushed.
     */
    public int cvStreakCount() {
        return cvStreak!=null? cvStreak.getCount() : 0;
    }
    public JSONObject cvStreakDays() {
        return cvStreak!=null? cvStreak.getDaysJson() : null;
    }
    public int cvPeersStreak() {
        return maxStreakCount;
    }

    /**
     * Attaches two listeners: one for this user's own streak node, and one for the query that
     * finds the highest max streak across users.
     */
    private void readCVStreaks() {
        if (cvStreaksRef!=null) {
            if (mStreakValueEventListener!=null) {
                cvStreaksRef.removeEventListener(mStreakValueEventListener);
            }
            mStreakValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot!=null) {
                        // Every change to the streak node replaces the cached streak, updates the
                        // on-screen count if that view exists, and runs the app's streak callback.
                        cvStreak = Streak.streakFromSnapshot(snapshot);
                        TextView streakCount = TheApp.getInstance().getStreakCountView();
                        if (streakCount!=null) {
                            streakCount.setText("" + cvStreakCount());
                        }
                        TheApp.getInstance().runOnStreakUpdated();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(LOG_TAG, "FirebaseStorage mStreakValueEventListener: " + error.toString());
                }
            };
            cvStreaksRef.addValueEventListener(mStreakValueEventListener);
        }

        if (cvStreaksMaxQuery!=null) {
            if (mStreakMaxValueEventListener!=null) {
                cvStreaksMaxQuery.removeEventListener(mStreakMaxValueEventListener);
            }
            mStreakMaxValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot!=null) {
                        Log.e(LOG_TAG, "queryMax " + snapshot.toString());
                        // The query returns at most one child. The loop reads it and stops, and
                        // takes maxStreakCount only when the database gives it as a Long.
                        for (Iterator<DataSnapshot> iter = snapshot.getChildren().iterator(); iter.hasNext(); ) {
                            DataSnapshot item = iter.next();
                            if (item!=null) {
                                DataSnapshot max = item.child("maxStreakCount");
                                if (max!=null) {
                                    Object value = max.getValue();
                                    if (value !=null && value instanceof Long) {
                                        maxStreakCount = ((Long) value).intValue();
                                    }

                                }
                            }
                            break;
                        }
                    }
                    // The peers count view is refreshed even when the snapshot is null, and then
                    // shows the last known maximum.
                    TextView peersCount = TheApp.getInstance().getPeersCountView();
                    if (peersCount!=null) {
                        peersCount.setText("" + cvPeersStreak());
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {

                }
            };
            cvStreaksMaxQuery.addValueEventListener(mStreakMaxValueEventListener);
        }
    }

    /**
     * A reset starts the count at 1 after a correct answer and at 0 after a wrong one, and keeps
     * the larger max. For example, a correct answer after a long gap with old max 6 gives count 1
     * and max 6.
     */
    private Streak resetedSteak(boolean isCorrect,int oldMax,String newUpdated) {
        int newCount = isCorrect? 1 : 0;
        int newMax = Math.max(newCount, oldMax);
        return new Streak(newCount, newMax, newUpdated);
    }

    /**
     * Returns false if either date is missing. Otherwise it checks whether the new date is less
     * than 48*3600*1000 = 172,800,000 ms after the previous one.
     */
    private boolean validPreviousDate(Date previous, String newUpdated) {
        Date current = Streak.dateFromString(newUpdated);
        return current!=null && previous!=null && current.getTime() - previous.getTime() < 48*3600*1000;
    }

    public void pushCVStreak(RecallStatus status) {
        // Unanswered items and calls made before sign-in leave the streak unchanged.
        if (status==null || status==RecallStatus.unanswered || cvStreaksRef==null) return;
        boolean correct = status==RecallStatus.correct;
        String newUpdated = Streak.stringFromDate(new UserDate().getDateForComparison());
        Streak oldStreak = cvStreak;
        Streak streak;
        // A wrong answer always resets the streak, and an existing streak is also reset after a
        // gap of 48 hours or more. Otherwise the count grows by one. For example, count 4 and max
        // 6, answered correctly in time, gives 5 and 6. A wrong answer gives 0 and 6.
        if (!correct || (oldStreak!=null && !validPreviousDate(oldStreak.getUpdated(), newUpdated))) {
            streak = resetedSteak(correct, oldStreak != null ? oldStreak.getMax() : 0, newUpdated);
        } else {
            // With no earlier streak, a correct answer gives count 1 and max 1.
            int newCount = oldStreak != null ? 1 + oldStreak.getCount() : 1;
            int newMax = Math.max(newCount, oldStreak != null ? oldStreak.getMax() : 1);
            streak = new Streak(newCount, newMax, newUpdated);
        }
        // The new streak is cached first and then written to this user's streak node together with
        // the status.
        if (streak!=null) {
            cvStreak = streak;
            cvStreak.push(cvStreaksRef, status);
        }
    }

    // Cuts the "dtpRanges" object, up to the following comma, out of a JSON string
    private static String removeDtpRanges(String json) {
        int begin = json.indexOf("dtpRanges");
        if (begin==-1) return json;
        String result = json.substring(0, begin);
        begin += json.substring(begin).indexOf('{');
        int level = 0;
        for (int i = begin; i < json.length(); i++) {
            if (json.charAt(i)=='{') {
                level++;
            } else if (json.charAt(i)=='}') {
                level--;
            }
            if (level==0) {
                String endStr = json.substring(i+1);
                int end = endStr.indexOf(',');
                json = result + endStr.substring(end+1);
                break;
            }
        }
        return json;
    }

    /**
     * Replaces any earlier listener on users/<userId> and reads defaultProductTree from that node.
     */
    private void readUserSettings() {
        if (userRef!=null) {
            if (mUserRefValueEventListener!=null) {
                userRef.removeEventListener(mUserRefValueEventListener);
            }
            mUserRefValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null) {
                        Log.d(LOG_TAG, "mUserRefValueEventListener onDataChange snapshot="+snapshot.toString());
                        try {
                            Object value = snapshot.getValue();
                            if (value!=null) {
                                // The user node is read as a map of strings. A non-empty
                                // defaultProductTree value is parsed and returned early, which
                                // skips the reset below.
                                HashMap<String,String> json = (HashMap<String,String>)value;
                                Log.d(LOG_TAG, "mUserRefValueEventListener onDataChange snapshot_json="+json.toString());
                                String defaultProductTreeStr = json.get("defaultProductTree");
                                if (defaultProductTreeStr!=null && defaultProductTreeStr.length()>0) {
                                    defaultProductTree = new DefaultProductTree(defaultProductTreeStr);
                                    return;
                                }
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Reached when the node is empty, the key is missing or empty, or parsing
                        // threw NumberFormatException. In each case the cached tree is cleared.
                        defaultProductTree = null;
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(LOG_TAG, "FirebaseStorage mUserRefValueEventListener: " + error.toString());
                }
            };
            userRef.addValueEventListener(mUserRefValueEventListener);
        }

    }

    public DefaultProductTree getDefaultProductTree() {
        return defaultProductTree;
    }

    /**
     * Merges the tree's JSON into the user node and caches the tree locally without waiting for
     * the listener. The write is skipped while userRef is null, but the tree is still cached.
     */
    public void writeDefaultProductTree(DefaultProductTree tree) {
        if (tree!=null) {
            try {
                JSONObject values = tree.toFirebaseJson();
                Log.d(LOG_TAG, "FirebaseStorage updateDefaultProductTree tree=" + values.toString());
                writeChildValuesByJson(userRef, values);
                defaultProductTree = tree;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void readWeeklyTopics() {
        if (weeklyTopicsQuery!=null) {
            if (mWeeklyTopicsValueEventListener!=null) {
                weeklyTopicsQuery.removeEventListener(mWeeklyTopicsValueEventListener);
            }
            mWeeklyTopicsValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Rebuilds weeklyTopicIds from the fetched days, keeping only days on or after
                    // the week start.
                    if (snapshot != null) {
                        Date now = UserDate.getNowDayDate();
                        // The start is `days` whole days before today. For example, if
                        // daysFromWeekStart returns 3, days is 2 and start is today minus
                        // 2*86,400,000 ms.
                        int days = UserDate.daysFromWeekStart(now) - 1;
                        long start = now.getTime() - days*24*3600*1000;
                        // The raw map is kept for pushWeeklyTopic. It can be null when the node
                        // has no data, and pushWeeklyTopic handles that case.
                        weeklyTopicsMap = (Map<String,Object>)snapshot.getValue();
                        weeklyTopicIds.clear();
                        for (Iterator<DataSnapshot> iter = snapshot.getChildren().iterator(); iter.hasNext(); ) {
                            DataSnapshot item = iter.next();
                            if (item!=null) {
                                String key = item.getKey();
                                Date date = DateUtils.dateFromString(key);
                                if (date.getTime()>=start) {
                                    for (Iterator<DataSnapshot> iter_topic = item.getChildren().iterator(); iter_topic.hasNext(); ) {
                                        Object obj = iter_topic.next().getValue();
                                        Long topic_id = -1L;
                                        // Topic ids may be stored as text or as numbers. Both
                                        // become ints, and an id seen on several days is added
                                        // once.
                                        if (obj instanceof String) {
                                            topic_id = Long.parseLong((String)obj);
                                        } else  {
                                            topic_id = (Long)obj;
                                        }
                                        if (topic_id!=null) {
                                            int topic_id_int = topic_id.intValue();
                                            if (!weeklyTopicIds.contains(topic_id_int)) {
                                                weeklyTopicIds.add(topic_id_int);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The callback runs after every update, whether or not the ids changed.
                        if (mOnWeeklyTopicsUpdatedListener!=null) {
                            IFirebaseStorage.OnWeeklyTopicsUpdatedListener onFinish = mOnWeeklyTopicsUpdatedListener.get();
                            if (onFinish!=null) {
                                onFinish.OnWeeklyTopicsUpdated();
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {

                }
            };
            weeklyTopicsQuery.addValueEventListener(mWeeklyTopicsValueEventListener);
        }
    }

    /**
     * Returns the live list, which the listener clears and refills on each update.
     */
    public ArrayList<Integer> getWeeklyTopics() {
        return weeklyTopicIds;
    }

    /**
     * Each topic not already counted this week is appended to today's date key. Then the whole map
     * is written back with updateChildren. weeklyTopicIds is not changed here; only the
     * weekly-topics listener rebuilds it.
     */
    public void pushWeeklyTopic(Set<Integer> topic_ids) {
        if (weeklyTopicsMap==null) {
            weeklyTopicsMap = new HashMap<>();
        }
        for (int topic_id : topic_ids) {
            if (!weeklyTopicIds.contains(topic_id)) {
                String dateStr = DateUtils.dateToShortString(new Date());
                ArrayList<Object> day = (ArrayList<Object>)weeklyTopicsMap.get(dateStr);
                if (day==null) {
                    day = new ArrayList<>();
                }
                day.add(topic_id);
                weeklyTopicsMap.put(dateStr, day);
            }
        }
        if (weeklyTopicsRef!=null) {
            weeklyTopicsRef.updateChildren(weeklyTopicsMap);
        }
    }

    @Override
    public void setOnWeeklyTopicsUpdatedListener(IFirebaseStorage.OnWeeklyTopicsUpdatedListener onFinish) {
        if (onFinish!=null) {
            mOnWeeklyTopicsUpdatedListener = new WeakReference<IFirebaseStorage.OnWeeklyTopicsUpdatedListener>(onFinish);
        }
    }

}
