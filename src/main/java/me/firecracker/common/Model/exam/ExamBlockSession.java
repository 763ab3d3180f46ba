/*
 * Represents one exam block session as a set of question occurrences plus the interruptions that
 * paused it. It can be stored locally through loadFromJSON and toJSONObject, and it is refreshed
 * from a server payload through updateWithJSON. Loading from local JSON keeps only the parent exam
 * session's id, so unflat(store) must run afterwards to link mExamSession and to let each child
 * occurrence and interruption link itself. The local actions start, end, setCurrentQuestion,
 * interrupt and removing an interruption all write through the ExamStore singleton. Of these,
 * start, end and setCurrentQuestion also clear mSynced. Answer counts and elapsed minutes are
 * derived from the occurrences and the two timestamps.
 */
package me.firecracker.common.Model.exam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamBlockSession extends BaseExamObject implements IQuestionSet {

    protected int mId;
    protected int mOrder;
    /**
     * Starts true and is only set back to true through setSynced or a local load. start, end and
     * setCurrentQuestion set it to false.
     */
    protected boolean mSynced = true;
    protected ExamSession mExamSession;
    protected Date mStartedAt;
    protected Date mEndedAt;
    private ExamBlock mExamBlock;
    /**
     * -1 means no current question has been recorded. It is replaced by the server value or by
     * setCurrentQuestion.
     */
    private int mCurrentQuestionOccurrenceId = -1;
    private ArrayList<QuestionOccurrence> mQuestionOccurrences = new ArrayList<>();
    private ArrayList<ExamBlockSessionInterruption> mExamBlockSessionInterruptions = new ArrayList<>();
    private int mDurationMinutes;
    /**
     * Set only from the server's "theta-and-se" attribute. Neither toJSONObject nor loadFromJSON
     * carries it, so it is empty after a local reload.
     */
    private ThetaAndSe mThetaAndSe;
    /**
     * Holds the exam session id read by loadFromJSON until unflat turns it into mExamSession.
     * toJSONObject writes the id back only when mExamSession is set.
     */
    private int tExamSessionId;

    @Override
    protected void unflat(ExamStore store) {
        // If the store has no session with this id, mExamSession becomes whatever the store
        // returns. Later calls that go through it, such as isHideResult, depend on it being
        // present.
        mExamSession = store.findExamSessionById(tExamSessionId);

        if (mQuestionOccurrences != null)
            for (QuestionOccurrence q : mQuestionOccurrences) q.unflat(store);

        if (mExamBlockSessionInterruptions != null)
            for (ExamBlockSessionInterruption i : mExamBlockSessionInterruptions) i.unflat(store);
    }

    /**
     * Every key is optional, and a missing key keeps the field's default. Any JSONException, such
     * as a value of the wrong type, makes the whole session load as null instead of a partial
     * object.
     */
    public static ExamBlockSession loadFromJSON(JSONObject json) {
        ExamBlockSession session = null;
        try {
            session = new ExamBlockSession();

            if (json.has("mId"))
                session.mId = json.getInt("mId");

            if (json.has("mSynced"))
                session.mSynced = json.getBoolean("mSynced");

            if (json.has("mOrder"))
                session.mOrder = json.getInt("mOrder");

            // The exam block is nested as a full object, while the exam session at the next key is
            // only an id that unflat resolves.
            if (json.has("mExamBlock"))
                session.mExamBlock = ExamBlock.loadFromJSON(json.getJSONObject("mExamBlock"));

            if (json.has("mExamSession"))
                session.tExamSessionId = json.getInt("mExamSession");

            // Dates are stored as epoch milliseconds, matching toJSONObject.
            if (json.has("mStartedAt"))
                session.mStartedAt = new Date(json.getLong("mStartedAt"));
            if (json.has("mEndedAt"))
                session.mEndedAt = new Date(json.getLong("mEndedAt"));
            if (json.has("mCurrentQuestionOccurrenceId"))
                session.mCurrentQuestionOccurrenceId = json.getInt("mCurrentQuestionOccurrenceId");
            if (json.has("mDurationMinutes"))
                session.mDurationMinutes = json.getInt("mDurationMinutes");
            if (json.has("mQuestionOccurrences")) {
                JSONArray questionOccurrences = json.getJSONArray("mQuestionOccurrences");
                session.mQuestionOccurrences.clear();
                for (int i = 0; i < questionOccurrences.length(); i++) {
                    QuestionOccurrence q = QuestionOccurrence.loadFromJSON(questionOccurrences.getJSONObject(i));
                    // Occurrences that fail to load come back null and are dropped, so the list
                    // can be shorter than the JSON array.
                    if (q != null)
                        session.mQuestionOccurrences.add(q);
                }
            }
            if (json.has("mExamBlockSessionInterruptions")) {
                JSONArray examBlockSessionInterruptions = json.getJSONArray("mExamBlockSessionInterruptions");
                session.mExamBlockSessionInterruptions.clear();
                for (int i = 0; i < examBlockSessionInterruptions.length(); i++) {
                    session.mExamBlockSessionInterruptions.add(ExamBlockSessionInterruption.loadFromJSON(examBlockSessionInterruptions.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            session = null;
        }
        return session;
    }

    @Override
    protected JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        // The "class" key records the simple class name. loadFromJSON here does not read it.
        result.put("class", getClass().getSimpleName());

        result.put("mId", mId);
        result.put("mSynced", mSynced);
        result.put("mOrder", mOrder);

        if (mExamBlock != null)
            result.put("mExamBlock", mExamBlock.toJSONObject());

        if (mExamSession != null)
            result.put("mExamSession", mExamSession.mId);

        if (mStartedAt != null)
            result.put("mStartedAt", mStartedAt.getTime());
        if (mEndedAt != null)
            result.put("mEndedAt", mEndedAt.getTime());
        // Written even when it is the -1 sentinel, so a reload restores "no current question"
        // exactly.
        result.put("mCurrentQuestionOccurrenceId", mCurrentQuestionOccurrenceId);
        result.put("mDurationMinutes", mDurationMinutes);

        // Both arrays are always written, even when empty, so a reload clears the lists instead of
        // keeping defaults.
        JSONArray questions = new JSONArray();
        for (QuestionOccurrence q : mQuestionOccurrences)
            questions.put(q.toJSONObject());
        result.put("mQuestionOccurrences", questions);

        JSONArray interaptions = new JSONArray();
        for (ExamBlockSessionInterruption i : mExamBlockSessionInterruptions)
            interaptions.put(i.toJSONObject());
        result.put("mExamBlockSessionInterruptions", interaptions);

        return result;
    }

    public boolean isStarted() {
        return mStartedAt != null;
    }

    public Date getStartedAt() {
        return mStartedAt;
    }

    public Date getEndedAt() {
        return mEndedAt;
    }

    /**
     * Both timestamps are required, so a session that has an end but no start does not count as
     * completed.
     */
    public boolean isCompleted() {
        return mStartedAt != null && mEndedAt != null;
    }

    public ArrayList<QuestionOccurrence> getQuestionOccurrences() {
        return mQuestionOccurrences;
    }

    /**
     * Linear search that returns the first occurrence with a matching id, or null if there is
     * none.
     */
    public QuestionOccurrence getQuestionOccurrence(int id) {
        for (QuestionOccurrence occurrence : mQuestionOccurrences)
            if (occurrence.mId == id)
                return occurrence;
        return null;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public IQuestion[] getQuestions() {
        // Returns a new array, so changing it does not change the session's list.
        return mQuestionOccurrences.toArray(new IQuestion[mQuestionOccurrences.size()]);
    }

    @Override
    public ArrayList<IQuestion> nonSyncedQuestionOccurrencesArray() {
        ArrayList<IQuestion> result = new ArrayList<>();
        for (QuestionOccurrence q : mQuestionOccurrences)
            if (!q.mSynced)
                result.add(q);
        return result;
    }

    @Override
    public boolean isAllowPausing() {
        boolean result = true;
        try {
            result = mExamSession.mExam.isAllowPausing();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public int getQuestionsCount() {
        return mQuestionOccurrences.size();
    }

    @Override
    public IQuestion getQuestionByIndex(int index) {
        // An out-of-range index, including a negative one, yields null instead of an exception.
        IQuestion question = null;
        try {
            question = mQuestionOccurrences.get(index);
        } catch (IndexOutOfBoundsException e) {
        }
        return question;
    }

    @Override
    public IQuestionSet.Kind getKind() {
        return IQuestionSet.Kind.exam;
    }

    @Override
    public Boolean isAnswered() {
        // A block counts as answered exactly when it is completed. Individual answers are not
        // checked.
        return isCompleted();
    }

    @Override
    public boolean isHideResult() {
        Exam exam = mExamSession.getExam();
        // False when the parent session has no exam.
        return exam != null ? exam.isHideResult() : false;
    }

    @Override
    public boolean isKind(Kind... kinds) {
        // True if any argument equals exam. With no arguments it returns false.
        boolean result = false;
        Kind kind = getKind();
        for (Kind k : kinds)
            if (kind == k) {
                result = true;
                break;
            }
        return result;
    }

    @Override
    public IQuestionSet.ListGroup getListGroup() {
        return IQuestionSet.ListGroup.TodaysTasks;
    }

    @Override
    public void snooze(int daysCount) {

    }

    @Override
    public boolean canSnooze(int daysCount) {
        return false;
    }

    @Override
    public IQuestion getSingleQuestion() {
        return null;
    }

    private void addToQuestionOccurrences(QuestionOccurrence q) {
        mQuestionOccurrences.add(q);
    }

    /**
     * Removes, in place, every occurrence whose id is not in validIds. contains boxes each id and
     * scans the whole list, so the cost grows with both sizes.
     */
    private void removeFromQuestionOccurrences(ArrayList<Integer> validIds) {
        for (Iterator<QuestionOccurrence> iter = mQuestionOccurrences.iterator(); iter.hasNext(); ) {
            QuestionOccurrence q = iter.next();
            if (!validIds.contains(q.mId))
                iter.remove();
        }
    }

    /**
     * If two occurrences share an id, the later one in the list overwrites the earlier one in the
     * map.
     */
    private HashMap<Integer, QuestionOccurrence> getStoredQuestionOccurrencesDict() {
        HashMap<Integer, QuestionOccurrence> result = new HashMap<>();
        for (QuestionOccurrence question : mQuestionOccurrences)
            result.put(question.mId, question);
        return result;
    }

    private void addToExamBlockSessionInterruptions(ExamBlockSessionInterruption interruption) {
        mExamBlockSessionInterruptions.add(interruption);
    }

    public ArrayList<ExamBlockSessionInterruption> getInterruptions() {
        return mExamBlockSessionInterruptions;
    }

    public ExamBlockSessionInterruption getInterruption(int id) {
        for (ExamBlockSessionInterruption interruption : mExamBlockSessionInterruptions)
            if (interruption.mId == id)
                return interruption;
        return null;
    }

    private HashMap<Integer, ExamBlockSessionInterruption> getStoredInterruptionsDict() {
        HashMap<Integer, ExamBlockSessionInterruption> result = new HashMap<>();
        for (ExamBlockSessionInterruption interruption : mExamBlockSessionInterruptions)
            result.put(interruption.mId, interruption);
        return result;
    }

    /**
     * Scans from the newest entry at the end of the list backward. It returns the latest
     * interruption that has no resume time, or null when the list is empty or every interruption
     * has been resumed.
     */
    public ExamBlockSessionInterruption currentInterruption() {
        ExamBlockSessionInterruption interruption;
        for (int i = mExamBlockSessionInterruptions.size() - 1; i >= 0; i--) {
            interruption = mExamBlockSessionInterruptions.get(i);
            if (interruption.getResumedAt() == null)
                return interruption;
        }
        return null;
    }

    /**
     * The new interruption keeps the int default id 0 until a server id is set, and it is stamped
     * with the current time. The whole store is saved right away.
     */
    public ExamBlockSessionInterruption interrupt() {
        ExamBlockSessionInterruption i = new ExamBlockSessionInterruption();
        addToExamBlockSessionInterruptions(i);
        i.setExamBlockSession(this);
        i.setInterruptedAt(new Date());
        ExamStore.getInstance().save();
        return i;
    }

    public void removeFromExamBlockSessionInterruptions(ExamBlockSessionInterruption interruption) {
        mExamBlockSessionInterruptions.remove(interruption);
        ExamStore.getInstance().save();
    }

    /**
     * Each attribute is read in its own try, so one missing value does not stop the others. A
     * missing or unparseable started-at keeps the old start. A missing ended-at clears the end. A
     * missing current question, duration or theta-and-se leaves the old value. A non-object
     * "attributes" value still throws to the caller.
     */
    public void updateWithJSON(JSONObject json) throws JSONException {
        if (json.has("attributes")) {
            JSONObject attributes = json.getJSONObject("attributes");
            try {
                Date startedAt = DateUtils.dateFromString(attributes.getString("block-started-at"));
                if (startedAt != null) {
                    mStartedAt = startedAt;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                mEndedAt = DateUtils.dateFromString(attributes.getString("block-ended-at"));
            } catch (JSONException e) {
                mEndedAt = null;
            }
            try {
                mCurrentQuestionOccurrenceId = attributes.getInt("current-question-occurrence-id");
            } catch (JSONException e) {
            }
            try {
                mDurationMinutes = attributes.getInt("duration-minutes");
            } catch (JSONException e) {
            }
            try {
                setThetaAndSeObject(attributes.getJSONArray("theta-and-se"));
            } catch (JSONException e) {
            }
        }

        // Each relationship is updated independently, and a malformed one is only logged.
        if (json.has("relationships")) {
            JSONObject relationships = null;
            try {
                relationships = json.getJSONObject("relationships");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (relationships != null) {
                try {
                    updateQuestionOccurrences(relationships.getJSONObject("question-occurrences").getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    updateInterruptions(relationships.getJSONObject("exam-block-session-interruptions").getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    updateExamBlock(relationships.getJSONObject("exam-block").getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Occurrences already held keep their local state. New ids get fresh synced occurrences linked
     * to this session, and held ids missing from the payload are removed. For example, held
     * [1,2,3] with payload ids [2,4] becomes [1,2,3,4] and then [2,4]. Entries without an id are
     * ignored, so a payload that has no ids at all empties the list.
     */
    private void updateQuestionOccurrences(JSONArray questionOccurrences) throws JSONException {
        if (questionOccurrences != null) {
            ArrayList<Integer> validIds = new ArrayList<>();
            HashMap<Integer, QuestionOccurrence> stored = getStoredQuestionOccurrencesDict();

            for (int i = 0; i < questionOccurrences.length(); i++) {
                JSONObject qo = questionOccurrences.getJSONObject(i);

                if (qo.has("id")) {
                    int id = qo.getInt("id");
                    validIds.add(id);
                    if (stored.get(id) == null) {
                        QuestionOccurrence q = new QuestionOccurrence(id);
                        q.mSynced = true;
                        addToQuestionOccurrences(q);
                        q.mExamBlockSession = this;
                    }
                }
            }

            removeFromQuestionOccurrences(validIds);
        }
    }

    /**
     * Unlike occurrences, interruptions are only added, never removed. Local interruptions that
     * are missing from the payload, such as ones created by interrupt with id 0, stay in the list.
     * New ones have no timestamps until their own updateWithJSON runs.
     */
    private void updateInterruptions(JSONArray interruptions) throws JSONException {
        if (interruptions != null) {
            ArrayList<Integer> validIds = new ArrayList<>();

            for (int i = 0; i < interruptions.length(); i++) {
                JSONObject interaption = interruptions.getJSONObject(i);
                if (interaption.has("id")) {
                    validIds.add(interaption.getInt("id"));
                }
            }

            HashMap<Integer, ExamBlockSessionInterruption> stored = getStoredInterruptionsDict();

            for (int id : validIds) {
                if (stored.get(id) == null) {
                    ExamBlockSessionInterruption interaption = new ExamBlockSessionInterruption();
                    interaption.mId = id;
                    addToExamBlockSessionInterruptions(interaption);
                    interaption.mExamBlockSession = this;
                }
            }
        }
    }

    /**
     * Reuses the block the store already holds for this id, or creates a bare ExamBlock and
     * registers it in the store. Data without an id clears the block, and a null argument leaves
     * it unchanged.
     */
    private void updateExamBlock(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("id")) {
                int id = json.getInt("id");
                mExamBlock = ExamStore.getInstance().findExamBlockById(id);
                if (mExamBlock == null) {
                    mExamBlock = new ExamBlock(id);
                    ExamStore.getInstance().addToExamBlocks(mExamBlock);
                }
            } else {
                mExamBlock = null;
            }
        }
    }

    public int getMinutesCount() {
        return mDurationMinutes;
    }

    public int getAnswersTotalCount() {
        int count = 0;
        for (QuestionOccurrence q : mQuestionOccurrences) {
            // -1 marks an occurrence with no user answer.
            if (q.mUserAnswerOccurrenceId != -1)
                count++;
        }

        return count;
    }

    /**
     * Counts the occurrences whose selected answer id equals the correct answer id.
     */
    public int getAnswersCorrectCount() {
        int count = 0;

        final ArrayList<QuestionOccurrence> questions = getQuestionOccurrences();

        for (QuestionOccurrence q : questions) {
            final int selected = q.mUserAnswerOccurrenceId;
            final int correct = q.mCorrectAnswerOccurrenceId;
            if (selected == correct) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the whole minutes between start and end, rounded down: 150000 ms gives 150 s, which
     * gives 2. If either timestamp is missing, it returns 0.
     */
    public int getMinutesTook() {
        long count = 0;

        if (mStartedAt != null && mEndedAt != null) {
            final Date start = mStartedAt;
            final Date end = mEndedAt;
            final long interval = end.getTime() - start.getTime();
            count = count + interval;
        }

        return (int) ((count / 1000) / 60);
    }

    public String startTimeStamp() {
        return mStartedAt != null ? DateUtils.dateToString(mStartedAt) : null;
    }

    public String endTimeStamp() {
        return mEndedAt != null ? DateUtils.dateToString(mEndedAt) : null;
    }

    public int getCurrentQuestionOccurrenceId() {
        return mCurrentQuestionOccurrenceId;
    }

    public void setSynced(boolean synced) {
        mSynced = synced;
    }

    @Override
    public boolean isSynced() {
        return mSynced;
    }

    /**
     * Only the first call has an effect. It stamps the start, marks the session unsynced, saves,
     * and sends an analytics event. Later calls do nothing.
     */
    public void start() {
        if (mStartedAt == null) {
            mStartedAt = new Date();
            mSynced = false;
            ExamStore.getInstance().save();
            TheApp.getInstance().getAnalytics().trackExamBlockStartedEvent();
        }
    }

    /**
     * Only the first call has an effect, as with start. It does not require the session to have
     * been started.
     */
    public void end() {
        if (mEndedAt == null) {
            mEndedAt = new Date();
            mSynced = false;
            ExamStore.getInstance().save();
            TheApp.getInstance().getAnalytics().trackExamBlockCompleteEvent();
        }
    }

    /**
     * Ignored for a null question or a completed session, so the position freezes once the block
     * ends.
     */
    public void setCurrentQuestion(IQuestion question) {
        if (question != null && !isCompleted()) {
            mCurrentQuestionOccurrenceId = question.getId();
            mSynced = false;
            ExamStore.getInstance().save();
        }
    }

    public ExamSession getExamSession() {
        return mExamSession;
    }

    /**
     * Uses only the last inner array, and only if it has exactly three numbers. The outer length
     * becomes count and the third value becomes error. For example, [[a,b,c],[d,e,f]] gives count
     * 2 and error f. An empty outer array, or a last entry of another length, leaves the old
     * value. A last entry that is not an array clears it.
     */
    private void setThetaAndSeObject(JSONArray object) {
        if (object != null) {
            try {
                if (object.length() > 0) {
                    JSONArray arr = object.getJSONArray(object.length() - 1);
                    if (arr != null && arr.length() == 3)
                        mThetaAndSe = new ThetaAndSe(object.length(), arr.getDouble(2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mThetaAndSe = null;
            }
        } else {
            mThetaAndSe = null;
        }
    }

    public ThetaAndSe thetaAndSeInfo() {
        return mThetaAndSe;
    }

    /**
     * Holds the number of entries in the server's theta-and-se list and the third value of the
     * last entry.
     */
    public static class ThetaAndSe {

        public int count;
        public double error;

        public ThetaAndSe(int count, double error) {
            this.count = count;
            this.error = error;
        }

    }

}
