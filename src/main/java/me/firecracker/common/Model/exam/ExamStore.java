/*
 * Keeps one shared, in-memory cache of exams, exam sessions, exam block sessions and exam blocks,
 * and persists the first three to a JSON file in the app's external files directory. The
 * constructor reads that file, fills each collection, and only then calls unflat on every object,
 * so lookups made against the store during that pass can see all loaded objects. Server refreshes
 * run sessions first, then available exams. After each response they notify one weak listener and
 * the registered list adapters, then save on a background thread. loadTests and
 * loadExamForAssignment turn the current user's assignments into downloaded exams or the exam or
 * block to open, chaining server calls through callbacks.
 */
package me.firecracker.common.Model.exam;

import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.exam.AvailableExamsAdapter;
import me.firecracker.common.ui.exam.BarChartView;
import me.firecracker.common.ui.exam.ExamAdapter;
import me.firecracker.common.ui.exam.ExamCompletedAdapter;
import me.firecracker.common.ui.exam.ExamInProgressAdapter;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.FileUtils;
import me.firecracker.common.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. Each collection guards its own reads and writes by
 * synchronizing on the collection object itself, not on the store.
 */
public class ExamStore {

    /**
     * Created on the first getInstance call. delete() resets it to null, so the next getInstance
     * builds a new store and runs load again.
     */
    private static ExamStore mInstance = null;

    /**
     * Sessions keyed by their getId; adding a session with an existing id replaces the older one.
     */
    private HashMap<Integer, ExamSession> mExamSessions = new HashMap<>();
    /**
     * A plain list, not keyed, so addToExamBlockSessions can hold two entries with the same mId;
     * id lookups scan it and return the first match.
     */
    private ArrayList<ExamBlockSession> mExamBlockSessions = new ArrayList<>();
    /**
     * Exams keyed by getId. Entries flagged mIsUserOwn survive removeExams and appear only in
     * getAllExams, not getNewExams.
     */
    private SparseArray<Exam> mExams = new SparseArray<>();
    /**
     * Filled only through addToExamBlocks; save does not write it and load does not fill it.
     */
    private SparseArray<ExamBlock> mExamBlocksDict = new SparseArray<>();

    /**
     * Weak so the store does not keep a listener alive; each setter replaces the previous listener
     * rather than adding one.
     */
    private WeakReference<OnExamSessionsUpdatedListener> mOnExamSessionsUpdated = null;
    private WeakReference<OnExamSessionsUpdatedListener> mOnAvailableExamUpdated = null;

    /**
     * Adapters created by the factory methods below are appended here and never removed; entries
     * whose adapter has been collected are skipped when notifying.
     */
    private ArrayList<WeakReference<ExamAdapter>> mMyExamsAdapters = new ArrayList<>();
    private ArrayList<WeakReference<ExamAdapter>> mAvailableExamsAdapters = new ArrayList<>();

    /**
     * Assignments still to download, filled by loadTests and drained one element per server
     * response by loadTestNext.
     */
    private Queue<Assignment> mAssignmentsForLoad = new LinkedList<>();

    /**
     * The first call runs load() on the calling thread, so it reads and parses the store file
     * before returning.
     */
    public static ExamStore getInstance() {
        if (mInstance == null){
            mInstance = new ExamStore();
        }
        return mInstance;
    }

    private ExamStore()
    {
        load();
    }

    public ExamBlock findExamBlockById(int id){
        return mExamBlocksDict.get(id);
    }

    public void addToExamBlocks(ExamBlock b){
        if (b != null){
            mExamBlocksDict.put(b.mId, b);
        }
    }

    /**
     * Every save and load goes through this one path: ExamStore.json in a "file" directory under
     * the app's external files dir, created if it is missing.
     */
    private File getStoreFile(){
        File path = TheApp.getStaticApplicationContext()
                .getExternalFilesDir("file");
        path.mkdirs();
        return new File(path, "ExamStore.json");
    }

    /**
     * Builds the JSON on a background task. Each collection is locked only while its own array is
     * built, so the three arrays are not taken at a single instant. Only a JSONException is caught
     * here; it is printed and the file is left unwritten.
     */
    public void save(){
        new AsyncParralelTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject data = new JSONObject();

                    {

                        JSONArray examSessions = new JSONArray();


                        synchronized (mExamSessions){

                            for (ExamSession s :
                                    mExamSessions.values()) {
                                examSessions.put(s.toJSONObject());
                            }

                        }

                        data.put("examSessions", examSessions);
                    }

                    {

                        JSONArray examBlockSessions = new JSONArray();

                        synchronized(mExamBlockSessions){
                            for (ExamBlockSession s :
                                    mExamBlockSessions) {
                                examBlockSessions.put(s.toJSONObject());
                            }
                        }

                        data.put("examBlockSessions", examBlockSessions);
                    }

                    {

                        JSONArray exams = new JSONArray();

                        synchronized (mExams){

                            for (int i=0; i < mExams.size(); ++i) {

                                Exam e = mExams.valueAt(i);

                                exams.put(e.toJSONObject());

                            }

                        }

                        data.put("exams", exams);

                    }



                    // Test builds write the JSON indented by 4 spaces so the file is readable;
                    // otherwise it is written compact.
                    if (TheApp.isTesting()){
                        FileUtils.saveStringToFile(getStoreFile(), data.toString(4));
                    } else {
                        FileUtils.saveStringToFile(getStoreFile(), data.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.BackgroundLongExecute();
    }

    /**
     * Any exception, including a missing file or a missing top-level key, is caught and printed.
     * Sections parsed before the failure stay filled. For example, without an "exams" key,
     * sessions and block sessions are loaded, but the unflat passes below never run.
     */
    private void load(){

        try {

            JSONObject json = new JSONObject(FileUtils.fileToString(getStoreFile()));

            {


                JSONArray examSessions = json.getJSONArray("examSessions");

                synchronized (mExamSessions){

                    // Cleared first so a reload replaces the contents instead of merging into
                    // them.
                    mExamSessions.clear();

                    for (int i=0; i < examSessions.length(); ++i){
                        JSONObject obj = examSessions.getJSONObject(i);
                        ExamSession s = ExamSession.loadFromJSON(obj);
                        // Entries that loadFromJSON returns as null are skipped rather than
                        // stored.
                        if (s != null){
                            mExamSessions.put(s.getId(), s);
                        }
                    }

                }

            }

            {

                JSONArray examBlockSessions = json.getJSONArray("examBlockSessions");

                synchronized (mExamBlockSessions){


                    mExamBlockSessions.clear();


                    for (int i=0; i < examBlockSessions.length(); ++i){
                        JSONObject obj = examBlockSessions.getJSONObject(i);
                        ExamBlockSession s = ExamBlockSession.loadFromJSON(obj);
                        if (s != null){
                            mExamBlockSessions.add(s);
                        }
                    }

                }
            }

            {

                JSONArray exams = json.getJSONArray("exams");

                synchronized (mExams){

                    mExams.clear();

                    for (int i=0; i < exams.length(); ++i){
                        JSONObject obj = exams.getJSONObject(i);
                        Exam e = Exam.loadFromJSON(obj);
                        if (e != null){
                            mExams.put(e.getId(), e);
                        }
                    }

                }

            }

            // Second pass, run only after all three collections are filled, so each object's
            // unflat(this) can resolve other objects by id through the store.
            synchronized (mExamSessions){

                Iterator<ExamSession> iter = mExamSessions.values().iterator();

                while (iter.hasNext()){
                    ExamSession s = iter.next();
                    s.unflat(this);
                }
            }

            synchronized (mExamBlockSessions) {


                for (ExamBlockSession s :
                        mExamBlockSessions) {
                    s.unflat(this);
                }
            }

            synchronized (mExams){
                for (int i=0; i < mExams.size(); ++i){
                    Exam e = mExams.valueAt(i);
                    e.unflat(this);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the file and drops the singleton; callers already holding the old instance keep its
     * in-memory data.
     */
    public void delete(){
        getStoreFile().delete();
        mInstance = null;
    }

    /**
     * An exam with an id already present replaces the stored one.
     */
    public void addToExams(Exam exam){
        synchronized (mExams) {
            mExams.put(exam.getId(), exam);
        }
    }


    /**
     * Searches sessions first, in getOrder order, and accepts a session's exam only when its name
     * is set. Otherwise it scans the stored exams by mId. Example: a session holds exam 5 with a
     * null name, so the search falls through and returns stored exam 5 if present, else null.
     */
    public Exam findExamById(int id){
        ArrayList<ExamSession> sessions = getAllExamSessions();

        for (ExamSession s :
                sessions) {

            if (s.getExam() != null && s.getExam().getId() == id){
                if (s.getExam().getName() != null){
                    return s.getExam();
                }
            }

        }

        synchronized (mExams){


            for (int i = 0; i < mExams.size(); ++i) {
                Exam exam = mExams.valueAt(i);
                if (exam.mId == id){
                    return exam;
                }
            }

        }

        return null;
    }

    /**
     * Returns a new list of exams not flagged mIsUserOwn, so changing the list does not change the
     * store.
     */
    public ArrayList<Exam> getNewExams(boolean sorted){

        ArrayList<Exam> result = new ArrayList<>();

        synchronized (mExams){

            for (int i=0; i < mExams.size(); i++){
                Exam exam = mExams.valueAt(i);
                if (!exam.mIsUserOwn){
                    result.add(exam);
                }
            }

        }

        if (sorted){

            Collections.sort(result, BY_NAME);

        }

        return result;
    }

    /** By name, ignoring case; exams with no name yet come first. */
    private static final Comparator<Exam> BY_NAME = new Comparator<Exam>() {
        @Override
        public int compare(Exam o1, Exam o2) {
            String n1 = o1.getName();
            String n2 = o2.getName();
            if (n1 == null || n2 == null) {
                // A null name sorts first: (null, "Algebra") gives -1, ("b", null) gives 1, and
                // two nulls compare equal.
                return n1 == null ? (n2 == null ? 0 : -1) : 1;
            }
            return n1.compareToIgnoreCase(n2);
        }
    };

    /**
     * Includes user-own exams as well; the list is a copy.
     */
    public ArrayList<Exam> getAllExams(boolean sorted){

        ArrayList<Exam> result = new ArrayList<>();

        synchronized (mExams){

            for (int i=0; i < mExams.size(); i++){
                result.add(mExams.valueAt(i));
            }

        }

        if (sorted){

            Collections.sort(result, BY_NAME);

        }

        return result;
    }

    /**
     * Built from an unsorted copy, so its keys follow the exams' getId values.
     */
    public HashMap<Integer, Exam> getStoredExamsDict(){

        HashMap<Integer, Exam> result = new HashMap<>();

        for (Exam exam :
                getAllExams(false)) {
            result.put(exam.getId(), exam);
        }

        return result;

    }

    /**
     * Removes server-side exams whose id is not in validIds; user-own exams are kept regardless.
     * Ids are collected first and removed afterwards, because removing while indexing with valueAt
     * would shift the remaining entries. Example: stored {1 user-own, 2, 3} with validIds [2]
     * removes only 3.
     */
    private void removeExams(ArrayList<Integer> validIds) {

        ArrayList<Integer> notValidIds = new ArrayList<>();

        synchronized (mExams) {
            for (int i=0; i < mExams.size(); i++){
                Exam exam = mExams.valueAt(i);
                if (! exam.mIsUserOwn){
                    if (!validIds.contains(exam.getId())) {
                        notValidIds.add(exam.getId());
                    }
                }
            }

            for(Integer id : notValidIds){
                mExams.remove(id);
            }
        }

    }

    public void addToExamSessions(ExamSession s){
        synchronized (mExamSessions) {
            mExamSessions.put(s.getId(), s);
        }
    }

    /**
     * A new list sorted by getOrder ascending. Sessions with equal order stay in the HashMap's
     * iteration order, because the sort keeps ties as given.
     */
    public ArrayList<ExamSession> getAllExamSessions(){
        synchronized (mExamSessions) {
            ArrayList<ExamSession> result = new ArrayList<>();

            Iterator<ExamSession> iter = mExamSessions.values().iterator();

            while (iter.hasNext()) {
                ExamSession s = iter.next();
                result.add(s);
            }

            Collections.sort(result, new Comparator<ExamSession>() {
                @Override
                public int compare(ExamSession o1, ExamSession o2) {
                    return o1.getOrder() < o2.getOrder() ? -1 : (o1.getOrder() == o2.getOrder() ? 0 : 1);
                }
            });

            return result;
        }

    }

    /**
     * Keyed by getId, so the result matches the backing map's keys one for one.
     */
    public HashMap<Integer, ExamSession> getStoredSessionsDict(){

        HashMap<Integer, ExamSession> result = new HashMap<>();

        for (ExamSession session :
                getAllExamSessions()) {
            result.put(session.getId(), session);
        }

        return result;

    }


    /**
     * Keeps only sessions whose id is listed; an empty list removes every session. Removal goes
     * through the iterator, so the map is not changed behind the loop.
     */
    public void removeExamSessions(ArrayList<Integer> validIds){
        synchronized (mExamSessions) {
            Iterator<ExamSession> iter = mExamSessions.values().iterator();

            while (iter.hasNext()) {

                ExamSession session = iter.next();

                if (!validIds.contains(session.getId())) {
                    iter.remove();
                }

            }
        }

    }

    /**
     * Returns null when no session has that id.
     */
    public ExamSession findExamSessionById(int id){
        synchronized (mExamSessions) {
            return mExamSessions.get(id);
        }
    }


    /**
     * Sorts the store's own list by mOrder in place and returns that same list, not a copy, so
     * changing it changes the store.
     */
    public ArrayList<ExamBlockSession> getAllExamBlockSessions(){
        synchronized (mExamBlockSessions) {
            Collections.sort(mExamBlockSessions, new Comparator<ExamBlockSession>() {
                @Override
                public int compare(ExamBlockSession o1, ExamBlockSession o2) {
                    return o1.mOrder < o2.mOrder ? -1 : (o1.mOrder == o2.mOrder ? 0 : 1);
                }
            });
            return mExamBlockSessions;
        }
    }

    /**
     * If two block sessions share an mId, the one later in mOrder order overwrites the earlier one
     * in the map.
     */
    public HashMap<Integer, ExamBlockSession> getStoredExamBlockSessionsDict(){

        HashMap<Integer, ExamBlockSession> result = new HashMap<>();

        for (ExamBlockSession block :
                getAllExamBlockSessions()) {

            result.put(block.mId, block);

        }

        return result;

    }

    /**
     * Appends without checking for an existing mId.
     */
    public void addToExamBlockSessions(ExamBlockSession block){
        synchronized (mExamBlockSessions) {
            mExamBlockSessions.add(block);
        }
    }

    /**
     * Only blocks whose mExamSession equals the given session are candidates. Of those, ones whose
     * mId is not in validIds are removed, and a null validIds removes all of them. Blocks with no
     * session are never touched.
     */
    public void removeFromExamBlockSessions(ExamSession session, ArrayList<Integer> validIds){
        synchronized (mExamBlockSessions) {
            Iterator<ExamBlockSession> iter = mExamBlockSessions.iterator();

            while (iter.hasNext()) {
                ExamBlockSession block = iter.next();
                if (block.mExamSession != null && block.mExamSession.equals(session)) {
                    if (validIds == null || !validIds.contains(block.mId)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first block with a matching mId, or null.
     */
    public ExamBlockSession findExamBlockSessionById(int id){
        synchronized (mExamBlockSessions) {
            for (ExamBlockSession session :
                    mExamBlockSessions) {
                if (session.mId == id) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Expects a "data" array of objects with an "id" and an "included" array. Each id updates the
     * stored exam, or a new one registered first. Then server exams missing from data are removed,
     * and included exam blocks are applied. If parsing fails midway, the earlier items stay
     * updated and the removal step never runs.
     */
    public void updateExamsWithJSON(JSONObject json){

        if (json != null){

            ArrayList<Integer> validIds = new ArrayList<>();

            try {

                JSONArray array = json.getJSONArray("data");

                HashMap<Integer, Exam> stored = getStoredExamsDict();

                for (int i=0; i < array.length(); i++){

                    JSONObject item = array.getJSONObject(i);

                    int id = item.getInt("id");

                    validIds.add(id);


                    // Looked up in a snapshot taken before the loop, so an id repeated in "data"
                    // creates a second Exam that replaces the first in mExams.
                    Exam exam = stored.get(id);

                    if (exam == null){
                        exam = new Exam();
                        exam.mId = id;

                        addToExams(exam);
                    }

                    exam.updateWithJSON(item, null);

                }

                removeExams(validIds);

                // If "included" is absent, the exception is thrown here, after the exams have been
                // updated and pruned, and the blocks are left unchanged.
                processIncludedExamBlocks(json.getJSONArray("included"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Keeps only entries typed "exam-blocks"; a later entry with the same id overwrites an earlier
     * one. It then updates blocks that already belong to some stored exam, and ignores ids that no
     * exam knows. A JSONException ends the work without being printed.
     */
    private void processIncludedExamBlocks(JSONArray included) {

        if (included != null){
            try {
                HashMap<Integer, JSONObject> examBlocksJSON = new HashMap<>();




                for (int i=0; i < included.length(); ++i){
                    JSONObject v = included.getJSONObject(i);

                    String type = v.getString("type");
                    int id = v.getInt("id");

                    if ("exam-blocks".equals(type)){
                        examBlocksJSON.put(id, v);
                    }

                }

                // Merged across all exams; if two exams report a block with the same id, the exam
                // visited later supplies the block that gets updated.
                HashMap<Integer, ExamBlock> storedBlocks = new HashMap<>();

                ArrayList<Exam> exams = getAllExams(false);

                for (Exam exam :
                        exams) {
                    storedBlocks.putAll(exam.getStoredExamBlocksDict());
                }

                Set<Integer> keys = examBlocksJSON.keySet();

                for (Integer key :
                        keys) {

                    JSONObject value = examBlocksJSON.get(key);
                    ExamBlock examBlock = storedBlocks.get(key);

                    if (examBlock != null){

                        examBlock.updateWithJSON(value);

                    }

                }

            } catch (JSONException e) {

            }
        }

    }


    /**
     * Reads hits.hits[]._source questions_correct and questions_total and turns each into a ratio,
     * skipping totals of zero or less. It returns a map from bar index to count, with only
     * non-empty bars present. Example with 10 bars: 7/10, 3/4 and 0/0 give {7: 2}. Any JSON error
     * returns null, not partial counts.
     */
    public SparseArray<Integer> parseExamSummaryFromJSON(JSONObject json){
        SparseArray<Integer> array = null;

        try {

            JSONArray hits = json.getJSONObject("hits").getJSONArray("hits");

            ArrayList<Float> data = new ArrayList<>();

            for (int i=0; i < hits.length(); ++i){

                JSONObject hit = hits.getJSONObject(i);

                JSONObject source = hit.getJSONObject("_source");

                double correct = source.getDouble("questions_correct");
                double total = source.getDouble("questions_total");

                if (total > 0){
                    data.add((float)(correct/total));
                }

            }

            array = new SparseArray<>();

            int barCount = BarChartView.getN();

            // histogram of score ratios, bucketed by bar index
            for (int i=0; i < data.size(); ++i){

                float ratio = data.get(i);

                // Scales the ratio to a bar index by truncation: with 10 bars, 0.37 gives 3 and
                // 0.999 gives 9, and a perfect 1.0 goes in the last bar, 9.
                int index = Math.min((int) (barCount * ratio), barCount - 1);

                // SparseArray.get returns null for a bar not seen yet, which starts its count at
                // zero.
                Integer count = array.get(index);

                if (count == null){
                    count = 0;
                }

                array.put(index, count+1);

            }


        } catch (JSONException e) {
            e.printStackTrace();
            array = null;
        }


        return array;
    }


    /**
     * Replaces any listener set before; it fires after the sessions response, whether or not that
     * call succeeded.
     */
    public void setOnExamSessionsUpdated(OnExamSessionsUpdatedListener listener){
        mOnExamSessionsUpdated = new WeakReference<OnExamSessionsUpdatedListener>(listener);
    }

    public void setOnAvailableExamUpdated(OnExamSessionsUpdatedListener listener){
        mOnAvailableExamUpdated = new WeakReference<OnExamSessionsUpdatedListener>(listener);
    }

    /**
     * Shows the progress view and asks the server for sessions. On any response, ok or not, it
     * hides the view, notifies the sessions listener and the my-exams adapters, and saves. Then it
     * chains into the available-exams refresh with the same view, which shows it again until that
     * second response.
     */
    public void updateExamSessionsFromServer(final View progress){

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        ServerAPI.getInstance().getExamSessions(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object response) {
                if (progress != null){
                    progress.setVisibility(View.GONE);
                }

                if (mOnExamSessionsUpdated != null){
                    OnExamSessionsUpdatedListener listener = mOnExamSessionsUpdated.get();
                    if (listener != null){
                        listener.OnExamSessionsUpdated();
                    }
                }

                notifyMyExamsAdapters();

                save();

                updateAvailableExamsFromServer(progress);

            }
        });
    }

    /**
     * Last step of the refresh chain; it runs the same hide, notify and save sequence for the
     * available-exams listener and adapters, and starts nothing further.
     */
    public void updateAvailableExamsFromServer(final View progress){
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        ServerAPI.getInstance().getExams(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object response) {
                if (progress != null){
                    progress.setVisibility(View.GONE);
                }
                if (mOnAvailableExamUpdated != null){
                    OnExamSessionsUpdatedListener listener = mOnAvailableExamUpdated.get();
                    if (listener != null){
                        listener.OnExamSessionsUpdated();
                    }
                }

                notifyAvailableExamsAdapters();

                save();
            }
        });
    }

    /**
     * Cleared references are skipped but stay in the list, which only grows as adapters are
     * created.
     */
    private void notifyMyExamsAdapters(){
        for (WeakReference<ExamAdapter> ref :
                mMyExamsAdapters) {
            if (ref != null){
                BaseAdapter adapter = ref.get();

                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void addMyExamsAdapter(ExamAdapter adapter) {
        this.mMyExamsAdapters.add(new WeakReference<ExamAdapter>(adapter));
    }

    private void notifyAvailableExamsAdapters(){
        for (WeakReference<ExamAdapter> ref :
                mAvailableExamsAdapters) {
            if (ref != null){
                BaseAdapter adapter = ref.get();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void addAvailableExamsAdapter(ExamAdapter adapter){
        this.mAvailableExamsAdapters.add(new WeakReference<ExamAdapter>(adapter));
    }

    /**
     * Each call creates and registers a new adapter; the in-progress and completed adapters are
     * both refreshed after the sessions update.
     */
    public ExamAdapter getInProgressAdapter(){
        ExamAdapter adapter = new ExamInProgressAdapter();
        addMyExamsAdapter(adapter);
        return adapter;
    }

    public ExamAdapter getCompletedAdapter(){
        ExamAdapter adapter = new ExamCompletedAdapter();
        addMyExamsAdapter(adapter);
        return adapter;
    }

    /**
     * Registered with the list refreshed after the available-exams update, not after the sessions
     * update.
     */
    public ExamAdapter getAvailableExamsAdapter(){
        ExamAdapter adapter = new AvailableExamsAdapter();
        addAvailableExamsAdapter(adapter);
        return adapter;
    }


    /**
     * Used for both the sessions listener and the available-exams listener.
     */
    public interface OnExamSessionsUpdatedListener {
        public void OnExamSessionsUpdated();
    }


    /**
     * Rebuilds the download queue and starts processing it. Daily subjects with a nonzero session
     * id are queued unless their session's exam is already downloaded. Weekly diagnostics with a
     * nonzero exam id are queued unless that exam is found and downloaded. Everything else is
     * skipped. The chain starts with previousResult false, so an empty queue reports false to
     * onFinish at once.
     */
    public void loadTests(final ServerAPI.OnResponseListener onFinish){

        mAssignmentsForLoad.clear();

        ArrayList<Assignment> allAssignments = ServerAPI.getInstance().getCurrentUser().getAssignments();

        if (allAssignments != null){
            for (Assignment assignment :
                    allAssignments) {

                if (assignment.isDailySubject() && assignment.getExamSessionId() != 0){

                    ExamSession s = ExamStore.getInstance().findExamSessionById(assignment.getExamSessionId());
                    if (s != null && s.getExam() != null && s.getExam().isDownloaded()){
                        continue;
                    }

                } else if (assignment.isWeeklyDiagnostic() && assignment.getC4ExamId() != 0){

                    Exam exam = ExamStore.getInstance().findExamById(assignment.getC4ExamId());



                    if (exam != null && exam.isDownloaded()){
                        continue;
                    }


                } else {
                    continue;
                }


                mAssignmentsForLoad.add(assignment);
            }
        }


        loadTestNext(false, onFinish);


    }


    /**
     * Handles one assignment per call and calls itself again from the server callback, so
     * downloads run one at a time. It ends when the queue is empty or the network is down; it then
     * clears the queue and reports previousResult. Once any download has been attempted, that
     * result is true regardless of the server's isOk.
     */
    private void loadTestNext(final boolean previousResult, final ServerAPI.OnResponseListener onFinish){

        if (mAssignmentsForLoad.size() > 0 && NetworkUtils.isNetworkConnected(TheApp.getSavedContext())){

            final Assignment a = mAssignmentsForLoad.poll();

            if (a != null){

                if (a.isDailySubject()){

                    ExamSession s = a.examSession(true);

                    ServerAPI.getInstance().getExamSession(s, new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object response) {

                            loadTestNext(true, onFinish);
                        }
                    });

                } else if (a.isWeeklyDiagnostic()) {

                    loadWeeklyTask(a, new OnWeeklyTaskLoadedListener() {
                        @Override
                        public void onWeeklyTaskLoaded(Exam e) {

                            // A weekly task that yields no exam stops the chain: onFinish gets
                            // true, and the remaining queue entries stay until the next loadTests
                            // or an empty-queue finish clears them.
                            if (e != null) {

                                loadTestNext(true, onFinish);

                            } else {

                                if (onFinish != null){
                                    onFinish.OnResponse(true, null);
                                }

                            }
                        }
                    });

                }

            }

        } else {

            mAssignmentsForLoad.clear();

            if (onFinish != null){
                onFinish.OnResponse(previousResult, null);
            }
        }


    }

    public interface OnWeeklyTaskLoadedListener {

        public void onWeeklyTaskLoaded(Exam e);

    }

    /**
     * Exam id 0 means the assignment is session-based, so its session, created if needed, is
     * loaded directly. Otherwise the diagnostic exam is used. When it has no block sessions yet,
     * the exam is fetched first, and the Exam instance in the server's response, not the local
     * one, goes on to loadOrCreateSession. Every failure path reports null to onFinish.
     */
    public void loadWeeklyTask(final Assignment a, final OnWeeklyTaskLoadedListener onFinish){

        final int examId = a.getC4ExamId();


        if (examId == 0) {

            final ExamSession session = a.examSession(true);

            if (session != null){
                loadExamSession(session, onFinish);
            } else if (onFinish != null){
                onFinish.onWeeklyTaskLoaded(null);
            }

        } else {

            final int sessionId = a.getExamSessionId();

            final Exam exam = a.weeklyDiagnosticExam(true);

            if (exam != null) {

                ArrayList<ExamBlockSession> blocks = exam.getExamBlockSessions();

                if (blocks == null || blocks.size() == 0) {

                    ServerAPI.getInstance().getExam(exam.getId(), new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object response) {

                            if (isOk && response != null && response instanceof Exam){

                                Exam exam = (Exam)response;

                                loadOrCreateSession(a, exam, sessionId, onFinish);

                            } else {

                                if (onFinish != null){
                                    onFinish.onWeeklyTaskLoaded(null);
                                }

                            }

                        }
                    });

                } else {


                    loadOrCreateSession(a, exam, sessionId, onFinish);

                }

            } else if (onFinish != null) {
                onFinish.onWeeklyTaskLoaded(null);
            }



        }
    }

    /**
     * An already loaded session reports its exam at once, on the caller's thread. Otherwise the
     * session is fetched, and its exam is reported whatever isOk says, so it can still be null.
     */
    private void loadExamSession(final ExamSession session, final OnWeeklyTaskLoadedListener onFinish) {
        if (session.isLoaded()){

            if (onFinish != null){
                onFinish.onWeeklyTaskLoaded(session.getExam());
            }

        } else {

            ServerAPI.getInstance().getExamSession(session, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object response) {

                    if (onFinish != null){
                        onFinish.onWeeklyTaskLoaded(session.getExam());
                    }
                }
            });
        }
    }

    /**
     * A session id of 0 asks the server to create a session and then uses whatever session the
     * exam holds after the call. Otherwise it uses the exam's session, or tries to build one from
     * the id. Either way it ends in loadExamSession or a null report.
     */
    private void loadOrCreateSession(final Assignment assignment, final Exam exam, int sessionId, final OnWeeklyTaskLoadedListener onFinish) {

        if (exam == null && onFinish != null){
            onFinish.onWeeklyTaskLoaded(null);
        }

        if (sessionId == 0){

            ServerAPI.getInstance().createExamSession(exam, assignment, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object response) {

                    ExamSession session = exam.getExamSession();

                    if (session != null && exam != null){
                        loadExamSession(session, onFinish);
                    } else {
                        if (onFinish != null){
                            onFinish.onWeeklyTaskLoaded(null);
                        }
                    }

                }
            });

        } else {

            ExamSession session = exam.getExamSession();



            if (session == null){

                session = ExamSession.tryCreateSessionWithId(sessionId, exam);

            }

            if (session != null){
                loadExamSession(session, onFinish);
            } else {
                if (onFinish != null){
                    onFinish.onWeeklyTaskLoaded(null);
                }
            }
        }
    }


    /**
     * Weekly assignments resolve through onQuizExam; daily subjects resolve through onQuizBlock.
     */
    public interface OnQuizCallback {

        public void onQuizExam(Exam exam, Assignment assignment, boolean success);

        public void onQuizBlock(ExamBlockSession block, Assignment assignment, boolean success);

    }

    public void loadExamForAssignment(final Assignment assignment, final OnQuizCallback onQuiz){

        loadExamForAssignment(assignment, onQuiz, false);

    }

    /**
     * The recurcive flag limits the server refetch to one per request. The callback re-enters only
     * when blocks now exist, so the second pass goes straight to block selection. If the fetch
     * still leaves no blocks, onQuizBlock gets a null block and false.
     */
    private void loadExamForAssignment(final Assignment assignment, final OnQuizCallback onQuiz, boolean recurcive){

        // A null assignment reports failure through onQuizExam even when a block would have been
        // expected.
        if (assignment == null){
            onQuiz.onQuizExam(null, assignment, false);
            return;
        }

        if (assignment.isDailySubject()){

            final ExamSession session = assignment.examSession(true);

            ArrayList<ExamBlockSession> sessions = session.getExamBlockSessions();

            if (sessions == null || sessions.size() == 0) {

                if (!recurcive){

                    ServerAPI.getInstance().getExamSession(session, new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object response) {

                            ArrayList<ExamBlockSession> sessions = session.getExamBlockSessions();

                            if (sessions == null || sessions.size() == 0) {

                                onQuiz.onQuizBlock(null, assignment, false);

                            } else {
                                loadExamForAssignment(assignment, onQuiz, true);
                            }

                        }
                    });

                }


            } else {

                // first block that is missing or not yet completed
                for (ExamBlockSession block :
                        sessions) {

                    // A null entry is reported with success false. Example: blocks [completed,
                    // started, new] picks the started one with true.
                    if (block == null || !block.isCompleted()){
                        onQuiz.onQuizBlock(block, assignment, block != null);
                        return;
                    }

                }

                // Reached only when every block is completed; the first block is then reported
                // with success true.
                ExamBlockSession firstBlock = sessions.get(0);

                onQuiz.onQuizBlock(firstBlock, assignment, firstBlock != null);

            }

        } else if (assignment.isWeeklyDiagnostic() || assignment.isWeeklyQuiz()){

            loadWeeklyTask(assignment, new OnWeeklyTaskLoadedListener() {
                @Override
                public void onWeeklyTaskLoaded(Exam e) {

                    if (e != null){
                        onQuiz.onQuizExam(e, assignment, e != null);
                    } else {
                        onQuiz.onQuizExam(e, assignment, false);
                    }



                }
            });

        } else {
            // Assignments of any other kind always report failure with no exam.
            onQuiz.onQuizExam(null, assignment, false);
        }


    }

}
