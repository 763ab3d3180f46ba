/*
 * Models one exam session, with its test mode, order, linked exam and ordered list of block
 * sessions, and keeps it in step with both local storage and server responses through the shared
 * ExamStore singleton. Local storage is two-phase: loadFromJSON reads scalar fields and only the
 * ids of block sessions into tExamBlockSessionIds, and unflat later turns those ids into objects
 * found in the store. Server responses arrive split into data, attributes, relationships and
 * included sections. updateWithJSON_static handles a list of sessions and updateWithJSON handles a
 * single one; both first rebuild the exam and block-session links, then hand the included
 * resources to processIncluded, which updates objects already reachable from the store.
 */
package me.firecracker.common.Model.exam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import me.firecracker.common.Model.topic.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality uses mId alone, so two instances built separately from the same server id compare
 * equal.
 */
public class ExamSession extends BaseExamObject {
    /**
     * The constant names double as the stored strings: getTestMode resolves mTestMode with
     * valueOf, so the server's "test-mode" value must spell a constant exactly.
     */
    public enum TestMode {
        timed, tutor
    }

    protected int mId;
    protected Exam mExam;
    protected int mOrder;
    protected String mTestMode;
    /**
     * Written only by didExhaustQuestionPullsForSession, where -1 means no question is left to
     * pull.
     */
    protected int mQuestionId;

    /**
     * The ordered, resolved block sessions; each block's mOrder is its index in the last server
     * response.
     */
    protected ArrayList<ExamBlockSession> mExamBlockSessions = new ArrayList<>();
    // Block session ids read from storage, resolved into mExamBlockSessions by unflat()
    private ArrayList<Integer> tExamBlockSessionIds = new ArrayList<>();
    /**
     * Set only at the end of updateWithJSON; the list update and loading from storage leave it
     * false.
     */
    private boolean isLoaded = false;

    /**
     * The exam is resolved first. The list is then cleared and rebuilt, so calling this again does
     * not duplicate entries. Stored ids with no match in the store are dropped without notice, and
     * each match is resolved recursively.
     */
    @Override
    protected void unflat(ExamStore allobjects){
        if ( mExam != null ){
            mExam.unflat(allobjects);
        }
        mExamBlockSessions.clear();
        for ( Integer id: tExamBlockSessionIds){
            ExamBlockSession s = allobjects.findExamBlockSessionById(id);
            if ( s != null ){
                mExamBlockSessions.add(s);
                s.unflat(allobjects);
            }
        }
    }

    /**
     * Every key is optional, so a missing key leaves its default of 0, null or an empty list.
     * Block sessions stay as bare ids until unflat runs. A key of the wrong type raises
     * JSONException, and the method then returns null instead of a partial session.
     */
    public static ExamSession loadFromJSON(JSONObject jsonobject){
        try{
            ExamSession s = new ExamSession();
            if ( jsonobject.has("mId") ){
                s.mId = jsonobject.getInt("mId");
            }
            if ( jsonobject.has("mTestMode") ){
                s.mTestMode = jsonobject.getString("mTestMode");
            }
            if ( jsonobject.has("mExam") ){
                s.mExam = Exam.loadFromJSON(jsonobject.getJSONObject("mExam"));
            }
            if ( jsonobject.has("mOrder") ){
                s.mOrder = jsonobject.getInt("mOrder");
            }
            if ( jsonobject.has("mExamBlockSessions") ){
                JSONArray examBlockSessionslist = jsonobject.getJSONArray("mExamBlockSessions");
                s.tExamBlockSessionIds.clear();
                for ( int i = 0; i < examBlockSessionslist.length(); i++ ){
                    Integer blockid = examBlockSessionslist.getInt(i);
                    s.tExamBlockSessionIds.add(blockid);
                }
            }
            return s;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    /**
     * A missing data or attributes object is thrown to the caller. A missing or non-integer
     * question id is caught and gives false, leaving mQuestionId unchanged. For example, a value
     * of 57 stores 57 and returns false, while -1 returns true.
     */
    public boolean didExhaustQuestionPullsForSession(JSONObject jsonobject) throws JSONException {
        JSONObject data = jsonobject.getJSONObject("data");
        JSONObject attributes = data.getJSONObject("attributes");
        try{
            mQuestionId = attributes.getInt("current-question-occurrence-id");
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if ( mQuestionId == -1)
            return true;
        else
            return false;
    }

    @Override
    protected JSONObject toJSONObject() throws JSONException {
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("class", getClass().getSimpleName());
        jsonobject.put("mId", mId);
        jsonobject.put("mTestMode", mTestMode);
        if (mExam != null)
            jsonobject.put("mExam", mExam.toJSONObject());
        jsonobject.put("mOrder", mOrder);
        JSONArray jsonexamBlockSessionlist = new JSONArray();
        for ( ExamBlockSession s: mExamBlockSessions ){
            jsonexamBlockSessionlist.put(s.mId);
        }
        jsonobject.put("mExamBlockSessions", jsonexamBlockSessionlist);
        return jsonobject;
    }

    /**
     * An existing session in the store is returned as it is, and examinstance is then ignored.
     * Only a newly created session is linked both ways to the exam, registered, and saved to the
     * store at once.
     */
    public static ExamSession tryCreateSessionWithId(int id, Exam examinstance){
        ExamSession session_instance = ExamStore.getInstance().findExamSessionById(id);
        if ( session_instance != null ){
            return session_instance;
        }
        else{
            session_instance = new ExamSession();
            session_instance.setId(id);
            if( examinstance != null ){
                examinstance.setExamSession(session_instance);
                session_instance.setExam(examinstance);
            }
            ExamStore.getInstance().addToExamSessions(session_instance);
            ExamStore.getInstance().save();
        }
        return session_instance;
    }

    public Exam getExam() {
        return mExam;
    }

    public void setExam(Exam exam) {
        mExam = exam;
    }

    /**
     * Registers the block both here and in the global store; nothing checks for duplicates, so
     * callers look the id up first.
     */
    public void addToExamBlockSessions(ExamBlockSession block) {
        mExamBlockSessions.add(block);
        ExamStore.getInstance().addToExamBlockSessions(block);
    }

    /**
     * Searches only this session's list and skips null entries; the store-wide lookup is separate
     * and is used as a fallback in updateExamBlockSessions.
     */
    private ExamBlockSession findExamBlockSessionById(int blockid){
        for ( ExamBlockSession block: mExamBlockSessions ){
            if ( block != null && block.getId() == blockid )
                return block;
        }
        return null;
    }

    /**
     * Keeps only the blocks whose ids appear in blockIdList and removes the rest through the
     * iterator, which avoids a ConcurrentModificationException. It then passes the same list to
     * the store.
     */
    public void removeFromExamBlockSessions(ArrayList<Integer> blockIdList) {
        Iterator<ExamBlockSession> iter = mExamBlockSessions.iterator();
        while ( iter.hasNext() ) {
            ExamBlockSession block = iter.next();
            if (!blockIdList.contains(block.mId)) {
                iter.remove();
            }
        }
        ExamStore.getInstance().removeFromExamBlockSessions(this, blockIdList);
    }

    public ArrayList<ExamBlockSession> getExamBlockSessions() {
        return mExamBlockSessions;
    }

    public int getOrder() {
        return mOrder;
    }

    public int getId() {
        return mId;
    }

    private void setId(int id) {
        mId = id;
    }

    public String getName() {
        if ( mExam != null )
            return mExam.getName();
        else
            return null;
    }

    /**
     * Existing sessions are reused by id. A new one takes its position in the data array as
     * mOrder, while reused sessions keep their earlier order. For example, with data ids [12, 7]
     * where only 7 is stored, session 12 gets order 0 and session 7 is left alone. A required key
     * that is absent throws partway through, leaving earlier items already updated.
     */
    public static void updateWithJSON_static(JSONObject jsonobject) throws JSONException {
        HashMap<Integer, ExamSession> stored_session_mapping = ExamStore.getInstance().getStoredSessionsDict();
        ArrayList<Integer> validIds = new ArrayList<>();
        ArrayList<Exam> exams = new ArrayList<>();
        JSONArray data = jsonobject.getJSONArray("data");
        for ( int i = 0; i < data.length(); i++ ){
            JSONObject jsonitem = data.getJSONObject(i);
            int item_id = jsonitem.getInt("id");
            validIds.add(item_id);
            ExamSession session_instance = stored_session_mapping.get(item_id);
            if (session_instance == null){
                session_instance = new ExamSession();
                session_instance.mId = item_id;
                session_instance.mOrder = i;
                ExamStore.getInstance().addToExamSessions(session_instance);
            }
            if (jsonitem.has("attributes")) {
                JSONObject attributes = jsonitem.getJSONObject("attributes");
                session_instance.mTestMode = attributes.getString("test-mode");
            }
            if ( jsonitem.has("relationships") ){
                JSONObject relationships = jsonitem.getJSONObject("relationships");
                JSONObject examobject = relationships.getJSONObject("exam");
                // optJSONObject yields null for an absent or null exam, and updateExam then
                // returns without changes.
                JSONObject examdataobject = examobject.optJSONObject("data");
                session_instance.updateExam(examdataobject);
                if (session_instance.getExam() != null)
                    session_instance.getExam().mIsUserOwn = true;
                JSONObject examblocksessionobject = relationships.getJSONObject("exam-block-sessions");
                JSONArray examblocksessionslist = examblocksessionobject.getJSONArray("data");
                session_instance.updateExamBlockSessions(examblocksessionslist);
                if ( session_instance.mExam != null)
                    exams.add(session_instance.mExam);
            }
        }
        // Hands the store every id seen in this response; ids skipped by an early exception are
        // not included.
        ExamStore.getInstance().removeExamSessions(validIds);
        JSONArray included = jsonobject.getJSONArray("included");
        // With no session passed, each included exam is matched by its own id in the store.
        processIncluded(included, null);
    }

    /**
     * Each section has its own try, so one malformed part does not stop the others. For example,
     * missing attributes still lets the relationships and included sections be processed. isLoaded
     * becomes true even when every section failed.
     */
    public void updateWithJSON(JSONObject jsonobject){
        try {
            JSONObject data = jsonobject.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            mTestMode = attributes.getString("test-mode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject relationships = null;
        try {
            JSONObject data = jsonobject.getJSONObject("data");
            relationships = data.getJSONObject("relationships");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ( relationships != null ) {
            try {
                JSONObject examobject = relationships.getJSONObject("exam");
                // Checking for null data covers sessions the server reports without an exam;
                // getJSONObject would throw on that.
                if ( !examobject.isNull("data")){
                    JSONObject examdataobject = examobject.getJSONObject("data");
                    updateExam(examdataobject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONObject examblocksessionobject = relationships.getJSONObject("exam-block-sessions");
                JSONArray examBlockSessionList = examblocksessionobject.getJSONArray("data");
                updateExamBlockSessions(examBlockSessionList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONArray included = jsonobject.getJSONArray("included");
            // Passing this makes any included exam resource update this session's own exam,
            // whatever its id.
            processIncluded(included, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isLoaded = true;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * An existing Exam object is reused and its id is overwritten, so the session never holds two
     * exams. The exam is linked back to this session and registered in the store. Data without an
     * id changes nothing.
     */
    private void updateExam(JSONObject data) throws JSONException {
        if ( data == null )
            return;
        if (data.has("id")){
            int exam_id = data.getInt("id");
            if ( mExam == null ){
                mExam = new Exam();
            }
            mExam.mExamSession = this;
            mExam.mId = exam_id;
            ExamStore.getInstance().addToExams(mExam);
        }
    }

    /**
     * Each entry is matched in this session's list first, then in the store, and otherwise
     * created, and its mOrder becomes its array index. For example, current blocks [3, 5] with
     * data [5, 9] give 5 order 0 and 9 order 1, and block 3 is dropped by the final call. Entries
     * without an id are skipped and count as absent.
     */
    private void updateExamBlockSessions(JSONArray data) throws JSONException {
        if ( data == null )
            return;
        ArrayList<Integer> validIds = new ArrayList<>();
        for ( int i = 0; i < data.length(); i++ ) {
            JSONObject blockobject = data.getJSONObject(i);
            if (blockobject.has("id")) {
                int block_id = blockobject.getInt("id");
                validIds.add(block_id);
                ExamBlockSession block = findExamBlockSessionById(block_id);
                if (block == null) {
                    block = ExamStore.getInstance().findExamBlockSessionById(block_id);
                    // A block in the store that already belongs to another session is not taken
                    // over. A fresh object with the same id is built instead and marked synced,
                    // since it came from the server.
                    if ( block == null || (block.mExamSession != null && block.mExamSession.getId() != this.getId()) ){
                        block = new ExamBlockSession();
                        block.mSynced = true;
                        block.mId = block_id;
                        block.mExamSession = this;
                    }
                    this.addToExamBlockSessions(block);
                }
                block.mOrder = i;
            }
        }
        this.removeFromExamBlockSessions(validIds);
    }

    /**
     * The first pass applies block-session and exam resources at once and groups the other types
     * by id, where a duplicate id keeps the last entry. The later passes run in a fixed order:
     * interruptions, questions, answers, then topics. Answers and topics can only be found through
     * question occurrences updated in the question pass, so an answer or topic not linked to any
     * of those questions is ignored.
     */
    private static void processIncluded(JSONArray included, ExamSession examSession) throws JSONException {
        if ( included == null )
            return;
        HashMap<Integer, JSONObject> interruptionsJSON = new HashMap<>();
        HashMap<Integer, JSONObject> questionsJSON = new HashMap<>();
        HashMap<Integer, JSONObject> answersJSON = new HashMap<>();
        HashMap<Integer, JSONObject> topicsJSON = new HashMap<>();
        for ( int i = 0; i < included.length(); i++ ){
            JSONObject v = included.getJSONObject(i);
            int id = v.getInt("id");
            String type = v.getString("type");
            if ( "exam-block-sessions".equals(type) ){
                ExamBlockSession blockSession = ExamStore.getInstance().findExamBlockSessionById(id);
                if ( blockSession != null ){
                    blockSession.updateWithJSON(v);
                }
            }
            else if ( "exams".equals(type) ){
                if ( examSession != null ) {
                    examSession.getExam().updateWithJSON(v, null);
                }
                else {
                    Exam exam = ExamStore.getInstance().findExamById(id);
                    if ( exam != null ){
                        exam.updateWithJSON(v, null);
                    }
                }
            }
            else if ( "exam-block-session-interruptions".equals(type) ){
                interruptionsJSON.put(id, v);
            }
            else if ( "question-occurrences".equals(type) ){
                questionsJSON.put(id, v);
            }
            else if ( "answer-occurrences".equals(type) ){
                answersJSON.put(id, v);
            }
            else if ( "topics".equals(type) ){
                topicsJSON.put(id, v);
            }
        }
        Set<Integer> keys = interruptionsJSON.keySet();
        for ( Integer id: keys ){
            JSONObject v = interruptionsJSON.get(id);
            // The owning block id is read with the question-occurrence helper. Only interruptions
            // the block already has are updated; none are created here.
            Integer blockSessionId = QuestionOccurrence.extractExamBlockSessionIdFrom(v);
            if ( blockSessionId != null ){
                ExamBlockSession blockSession = ExamStore.getInstance().findExamBlockSessionById(blockSessionId);
                if ( blockSession != null ){
                    ExamBlockSessionInterruption interruption = blockSession.getInterruption(id);
                    if ( interruption != null ){
                        interruption.updateWithJSON(v);
                    }
                }
            }
        }
        HashMap<Integer, AnswerOccurrence> storedAnswers = new HashMap<>();
        HashMap<Integer, Topic> storedTopics = new HashMap<>();
        keys = questionsJSON.keySet();
        for ( Integer id: keys){
            // A per-question try keeps one malformed question from stopping the rest.
            try{
                JSONObject v = questionsJSON.get(id);
                Integer blockSessionId = QuestionOccurrence.extractExamBlockSessionIdFrom(v);
                if ( blockSessionId != null ){
                    ExamBlockSession blockSession = ExamStore.getInstance().findExamBlockSessionById(blockSessionId);
                    if ( blockSession != null ){
                        QuestionOccurrence questionOccurrence = blockSession.getQuestionOccurrence(id);
                        if ( questionOccurrence != null ){
                            questionOccurrence.updateWithJSON(v);
                            // Read after the update so that answers and topics attached by this
                            // response's question data are included.
                            storedAnswers.putAll(questionOccurrence.getStoredAnswerOccurrencesDict());
                            Topic topic = questionOccurrence.getTopic();
                            if ( topic != null ) {
                                storedTopics.put(topic.getId(), topic);
                            }
                        }
                    }
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        keys = answersJSON.keySet();
        for ( Integer id: keys ){
            JSONObject v = answersJSON.get(id);
            AnswerOccurrence answer = storedAnswers.get(id);
            if ( answer != null )
                answer.updateWithJSON(v);
        }
        keys = topicsJSON.keySet();
        for ( Integer id: keys ){
            JSONObject v = topicsJSON.get(id);
            Topic topic = storedTopics.get(id);
            if ( topic != null )
                topic.updateAttributesWithJSON(v);
        }
    }

    public TestMode getTestMode() {
        // A null mTestMode makes valueOf throw NullPointerException, and an unknown string makes
        // it throw IllegalArgumentException.
        return TestMode.valueOf(mTestMode);
    }

    public void setTestMode(TestMode testmode) {
        mTestMode = testmode.name();
    }

    /**
     * A session with no exam reports false, so results are shown.
     */
    public boolean isHideResult(){
        if ( mExam != null ){
            return mExam.isHideResult();
        }
        return false;
    }

    @Override
    public boolean equals(Object obj){
        if ( obj == null || !(obj instanceof ExamSession ) )
            return false;
        ExamSession s = (ExamSession)obj;
        return this.mId == s.mId;
    }
}
