/*
 * Models one exam: its settings, its ordered blocks, and a link to an ExamSession whose block
 * sessions hold the user's attempt. Stored data comes back through loadFromJSON, which keeps the
 * session as an id. unflat then resolves that id through the ExamStore and lets each block resolve
 * its own exam, and toJSONObject writes the same keys back. Server responses go through
 * updateWithJSON, which first replaces the block list from relationships and then fills those
 * blocks from the included array. The remaining methods derive progress and result figures
 * (counts, minutes, dates) from the block sessions passed in or from the blocks.
 */
package me.firecracker.common.Model.exam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exam extends BaseExamObject {

    protected int mId;
    private String mName;
    private String mText;
    private String mKind;
    /**
     * These defaults stay when neither stored JSON nor the server response supplies the flag.
     */
    private boolean mHideResult = false;
    private boolean mAllowPausing = true;
    private int mSecondsPerQuestion;
    public boolean mIsUserOwn = false;

    /**
     * Holds the current attempt; its mExamBlockSessions feed every progress query below.
     */
    protected ExamSession mExamSession;

    /**
     * The order follows the server's exam-blocks relationship data as applied by updateExamBlocks.
     */
    private ArrayList<ExamBlock> mExamBlocks = new ArrayList<>();

    // after adding all object to store, some different may depend on the stored data
    private int tExamSessionId;

    /**
     * Resolves the session id read by loadFromJSON, then cascades so each block resolves its own
     * exam id. Call this only after the store holds all objects.
     */
    @Override
    protected void unflat(ExamStore store) {
        mExamSession = store.findExamSessionById(tExamSessionId);
        for (ExamBlock b : mExamBlocks) {
            b.unflat(store);
        }
    }

    /**
     * Missing keys keep the field defaults. A JSONException anywhere, including inside the blocks
     * array, is printed and the whole exam comes back null. Blocks are loaded fully inline, unlike
     * the session, which is kept as an id.
     */
    public static Exam loadFromJSON(JSONObject jsonObject) {
        Exam object;

        try {
            object = new Exam();
            if (jsonObject.has("mId")) object.mId = jsonObject.getInt("mId");
            if (jsonObject.has("mExamSession")) object.tExamSessionId = jsonObject.getInt("mExamSession");
            if (jsonObject.has("mName")) object.mName = jsonObject.getString("mName");
            if (jsonObject.has("mText")) object.mText = jsonObject.getString("mText");
            if (jsonObject.has("mKind")) object.mKind = jsonObject.getString("mKind");
            if (jsonObject.has("mHideResult")) object.mHideResult = jsonObject.getBoolean("mHideResult");
            if (jsonObject.has("mAllowPausing")) object.mAllowPausing = jsonObject.getBoolean("mAllowPausing");
            if (jsonObject.has("mSecondsPerQuestion")) object.mSecondsPerQuestion = jsonObject.getInt("mSecondsPerQuestion");
            if (jsonObject.has("mIsUserOwn")) object.mIsUserOwn = jsonObject.getBoolean("mIsUserOwn");

            if (jsonObject.has("mExamBlocks")) {
                JSONArray jsonExamBlocks = jsonObject.getJSONArray("mExamBlocks");
                object.mExamBlocks.clear();
                for (int i = 0; i < jsonExamBlocks.length(); i++) {
                    JSONObject jsonExamBlock = jsonExamBlocks.getJSONObject(i);
                    ExamBlock examBlock = ExamBlock.loadFromJSON(jsonExamBlock);

                    object.mExamBlocks.add(examBlock);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    /**
     * The session is written as its id and left out when absent; blocks are embedded as full
     * objects in list order.
     */
    protected JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(CLASS_NAME, this.getClass().getSimpleName());

        jsonObject.put("mId", mId);

        if (mExamSession != null) jsonObject.put("mExamSession", mExamSession.getId());

        jsonObject.put("mName", mName);
        jsonObject.put("mText", mText);
        jsonObject.put("mKind", mKind);
        jsonObject.put("mHideResult", mHideResult);
        jsonObject.put("mAllowPausing", mAllowPausing);
        jsonObject.put("mSecondsPerQuestion", mSecondsPerQuestion);
        jsonObject.put("mIsUserOwn", mIsUserOwn);

        JSONArray jsonExamBlocks = new JSONArray();

        for (ExamBlock b : mExamBlocks) {
            jsonExamBlocks.put(b.toJSONObject());
        }
        jsonObject.put("mExamBlocks", jsonExamBlocks);

        return jsonObject;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public String getText() {
        return mText;
    }

    public boolean isHideResult() {
        return mHideResult;
    }

    public boolean isAllowPausing() {
        return mAllowPausing;
    }

    /**
     * True once the session has at least one block session.
     */
    public boolean isDownloaded() {
        ArrayList<ExamBlockSession> examBlockSessions = getExamBlockSessions();
        return examBlockSessions != null && examBlockSessions.size() != 0;
    }

    /**
     * Returns the stored exam when one has this id. Otherwise it registers a new exam carrying
     * only the id and saves the store at once, so later calls find the same instance.
     */
    public static Exam tryCreateExamWithId(int examId) {
        Exam exam = ExamStore.getInstance().findExamById(examId);
        if (exam != null)   return exam;
        exam = new Exam();
        exam.setId(examId);
        ExamStore.getInstance().addToExams(exam);
        ExamStore.getInstance().save();
        return exam;
    }

    /**
     * True as soon as any block session reports started; with no session the list is empty and
     * this is false.
     */
    public boolean isStarted() {
        for (ExamBlockSession b : getExamBlockSessions()) {
            if (b.isStarted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three-valued: null when there are no block sessions, false if any is unfinished, true when
     * all are finished.
     */
    public Boolean isCompleted() {
        ArrayList<ExamBlockSession> examBlockSessions = getExamBlockSessions();

        if (examBlockSessions.size() == 0) {
            return null;
        }

        for (ExamBlockSession b : examBlockSessions) {
            if (!b.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<ExamBlockSession> getExamBlockSessions() {
        return getExamBlockSessions(false);
    }

    /**
     * Each branch returns a new list, copied from the session when there is one, so sorting or
     * editing it leaves the session's own list alone. With no session or no list the result is
     * empty.
     */
    public ArrayList<ExamBlockSession> getExamBlockSessions(boolean sorted) {
        ArrayList<ExamBlockSession> examBlockSessions;
        if (mExamSession == null || mExamSession.mExamBlockSessions == null) {
            examBlockSessions = new ArrayList<>();
        } else {
            examBlockSessions = new ArrayList<>(mExamSession.mExamBlockSessions);
            if (sorted) {
                Collections.sort(examBlockSessions, new Comparator<ExamBlockSession>() {
                    @Override
                    public int compare(ExamBlockSession o1, ExamBlockSession o2) {
                        return (o1.mOrder < o2.mOrder) ? -1 : (o1.mOrder == o2.mOrder) ? 0 : 1;
                    }

                });
            }

        }
        return examBlockSessions;
    }

    public int getExamBlockSessionsCount() {
        return mExamSession == null || mExamSession.mExamBlockSessions == null ? 0 : mExamSession.mExamBlockSessions.size();
    }

    public ExamSession getExamSession() {
        return mExamSession;
    }

    public void setExamSession(ExamSession session) {
        mExamSession = session;
    }

    /**
     * Gives the index, in the list sorted by mOrder, of the first unfinished block session.
     * Example: orders 1, 2, 3 with only the first completed give 1. When all are completed it
     * falls back to 0, and with none it gives -1.
     */
    public int currentExamBlockIndex() {
        ArrayList<ExamBlockSession> array = getExamBlockSessions(true);
        for (int i = 0; i < array.size(); i++) {
            ExamBlockSession b = array.get(i);
            if (!b.isCompleted()) {
                return i;
            }
        }
        return  array.size() > 0 ? 0 : -1;
    }

    /**
     * Makes the same choice as currentExamBlockIndex but returns the session itself, or null when
     * there are none.
     */
    public ExamBlockSession currentExamBlock() {
        ArrayList<ExamBlockSession> array = getExamBlockSessions(true);
        for (int i = 0; i < array.size(); i++) {
            ExamBlockSession b = array.get(i);
            if (!b.isCompleted()) {
                return b;
            }
        }
        return  array.size() > 0 ? array.get(0) : null;
    }

    /**
     * Keyed by block id; if two blocks share an id, the later one wins.
     */
    public HashMap<Integer, ExamBlock> getStoredExamBlocksDict() {
        HashMap<Integer, ExamBlock> blocks = new HashMap<>();
        for (ExamBlock b : mExamBlocks) {
            blocks.put(b.mId, b);
        }
        return blocks;
    }

    public ArrayList<ExamBlock> getExamBlocks() {
        return mExamBlocks;
    }

    private void addToExamBlocks(ExamBlock block) {
        mExamBlocks.add(block);
    }

    /**
     * Drops blocks whose id is not in validIds, using the iterator so removal is allowed during
     * the loop.
     */
    private void removeFromExamBlocks(ArrayList<Integer> validIds) {
        Iterator<ExamBlock> iter = mExamBlocks.iterator();
        while(iter.hasNext()) {
            ExamBlock block = iter.next();
            if (!validIds.contains(block.mId)) {
                iter.remove();
            }
        }
    }

    /**
     * name, description, kind and seconds-per-question are required, and a missing one throws to
     * the caller; hide-result and allow-pausing are optional. Relationship errors are only
     * printed. processIncluded runs last so the included block records land on the blocks just
     * linked by updateExamBlocks. Does nothing when jsonObject is null.
     */
    public void updateWithJSON(JSONObject jsonObject, JSONArray included) throws JSONException {
        if (jsonObject != null) {
            if (jsonObject.has("attributes")) {
                JSONObject attributes = jsonObject.getJSONObject("attributes");
                mName = attributes.getString("name");
                mText = attributes.getString("description");
                mKind = attributes.getString("kind");
                if (attributes.has("hide-result")) mHideResult = attributes.getBoolean("hide-result");
                if (attributes.has("allow-pausing")) mAllowPausing = attributes.getBoolean("allow-pausing");
                mSecondsPerQuestion = attributes.getInt("seconds-per-question");
            }

            if (jsonObject.has("relationships")) {
                try {
                    JSONObject relationships = jsonObject.getJSONObject("relationships");
                    if (!relationships.isNull("exam-blocks")) {

                        JSONObject jExamBlocks = relationships.getJSONObject("exam-blocks");
                        JSONArray jData = jExamBlocks.getJSONArray("data");

                        updateExamBlocks(jData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            processIncluded(included);
        }
    }

    /**
     * Applies only entries typed exam-blocks whose id matches a current block; other entries are
     * ignored. A malformed entry is printed and skipped without stopping the rest.
     */
    private void processIncluded(JSONArray included) {
        if (included != null) {
            HashMap<Integer, ExamBlock> storedExamBlocks = getStoredExamBlocksDict();
            for (int i = 0; i < included.length(); i++) {
                try {
                    JSONObject v = included.getJSONObject(i);
                    String type = v.getString("type");
                    int id = v.getInt("id");

                    if ("exam-blocks".equals(type)) {
                        ExamBlock examBlock = storedExamBlocks.get(id);
                        if (examBlock != null) {
                            examBlock.updateWithJSON(v);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Rebuilds the block list in the order of jData. Each id is looked up in the store, and a
     * block not yet stored is created with just its id and registered there, so one instance is
     * shared. Every block is back-linked to this exam.
     */
    private void updateExamBlocks(JSONArray jData) throws JSONException {
        if (jData != null) {
            ArrayList<Integer> validIds = new ArrayList<>();

            mExamBlocks.clear();

            for (int i = 0; i <jData.length(); i++) {
                JSONObject ebObj = jData.getJSONObject(i);

                int examBlockId = ebObj.getInt("id");
                validIds.add(examBlockId);

                ExamBlock examBlock = ExamStore.getInstance().findExamBlockById(examBlockId);
                if (examBlock == null) {
                    examBlock = new ExamBlock(examBlockId);
                    ExamStore.getInstance().addToExamBlocks(examBlock);
                }

                addToExamBlocks(examBlock);
                examBlock.setExam(this);
            }
            removeFromExamBlocks(validIds);
        }
    }

    /**
     * Sums what each passed session reports. For a CAT exam the larger of that sum and the blocks'
     * declared counts is used. Example: sessions 10 + 12 = 22 against blocks 30 + 30 = 60 give 60.
     */
    public int getQuestionsCount(ArrayList<ExamBlockSession> blocks){
        int questionsCount = 0;
        for (ExamBlockSession b : blocks) {
            questionsCount += b.getQuestionsCount();
        }
        if (isCAT()) {
            int examQuestionsCount = 0;
            for (ExamBlock b : getExamBlocks()) {
                examQuestionsCount += b.getQuestionsCount();
            }
            questionsCount = Math.max(questionsCount, examQuestionsCount);
        }
        return questionsCount;
    }

    public int getMinutesAvailable(ArrayList<ExamBlockSession> blocks) {
        int minutes = 0;
        for (ExamBlockSession b : blocks) {
            minutes += b.getMinutesCount();
        }
        return minutes;
    }

    public int getBlocksQuestionsCount(ArrayList<ExamBlock> blocks) {
        int questionsCount = 0;
        for (ExamBlock b : blocks) {
            questionsCount += b.mQuestionsCount;
        }
        return questionsCount;
    }

    public int getBlocksMinutesAvailable(ArrayList<ExamBlock> blocks) {
        int minutes = 0;
        for (ExamBlock b : blocks) {
            minutes += b.mDurationMinutes;
        }
        return minutes;
    }

    /**
     * Counts the questions whose user answer occurrence id equals the correct one.
     */
    public int getAnswersCorrectCount(ArrayList<ExamBlockSession> blocks) {
        int answerCorrectCount = 0;
        for (ExamBlockSession b : blocks) {
            ArrayList<QuestionOccurrence> questions = b.getQuestionOccurrences();
            for (QuestionOccurrence q : questions) {
                int selectedAnswerId = q.mUserAnswerOccurrenceId;
                int correctAnswerId = q.mCorrectAnswerOccurrenceId;
                if (selectedAnswerId == correctAnswerId) {
                    answerCorrectCount++;
                }
            }
        }

        return answerCorrectCount;
    }

    public int getAnswersTotalCount(ArrayList<ExamBlockSession> blocks) {
        int answerTotalCount = 0;
        for (ExamBlockSession b : blocks) {
            answerTotalCount += b.getAnswersTotalCount();
        }
        return answerTotalCount;
    }

    /**
     * Returns the latest mEndedAt among the given sessions, skipping those not ended; null if none
     * has ended.
     */
    public Date getFinishDate(ArrayList<ExamBlockSession> blocks) {
        Date finishDate = null;
        for (ExamBlockSession b : blocks) {
            if (b.mEndedAt != null && (finishDate == null || finishDate.getTime() < b.mEndedAt.getTime())) {
                finishDate = b.mEndedAt;
            }
        }
        return finishDate;
    }

    /**
     * Sums each finished session's duration in milliseconds, then converts once with integer
     * division. Example: 90,000 ms and 60,000 ms total 150,000 ms, which is 150 seconds and
     * truncates to 2 minutes. Sessions missing a start or an end are skipped.
     */
    public int getMinutesTook(ArrayList<ExamBlockSession> blocks) {
        long minutesTook = 0;

        for (ExamBlockSession b : blocks) {
            if (b.mStartedAt != null && b.mEndedAt != null) {
                Date endDate = b.mEndedAt;
                Date startDate = b.mStartedAt;

                long diff = endDate.getTime() - startDate.getTime();
                minutesTook += diff;
            }
        }
        int minutes = (int) ((minutesTook / 1000) / 60);
        return minutes;
    }

    /**
     * An exact, case-sensitive match on the kind string from the server.
     */
    public boolean isCAT() {
        return "cat".equals(mKind);
    }

    @Override
    public String toString() {
        String desc = "Exam(id=" + mId + "): ";
        for (ExamBlockSession b : getExamBlockSessions()) {
            desc += "date(" + b.mStartedAt + " - " + b.mEndedAt + ")";
        }
        return desc;
    }
}
