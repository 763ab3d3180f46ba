/*
 * Represents one multiple-choice question occurrence in an exam block session. It can be filled
 * from a locally saved snapshot that uses m-prefixed keys (loadFromJSON, mirrored by toJSONObject)
 * or from a server payload with "attributes" and "relationships" sections (updateWithJSON). A
 * snapshot stores only the exam block session id, so unflat must run with the store after loading
 * to turn that id into a reference and to pass the store on to each answer occurrence. Every
 * access to the answer list synchronizes on the list itself. Index lookups sort that list by order
 * in place, and updateState records local edits by clearing the synced flag and saving the store.
 */
package me.firecracker.common.Model.exam;

import android.text.Html;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import me.firecracker.common.Model.Answer;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.MyDatabase;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionOccurrence extends BaseExamObject implements IQuestion {
    /**
     * Registry of occurrences built by loadFromJSON, keyed by mId. Loading the same id again
     * replaces the earlier entry, and only loadFromJSON writes to it.
     */
    private static SparseArray<QuestionOccurrence> sAllQuestionOccurrence = new SparseArray<>();
    protected int mId;
    /**
     * Starts true. updateState sets it to false whenever it changes a field, and only setSynced
     * can set it back.
     */
    protected boolean mSynced = true;
    /**
     * -1 means no answer has been chosen yet; isAnswered tests against exactly this value.
     */
    protected int mUserAnswerOccurrenceId = -1;
    protected int mCorrectAnswerOccurrenceId;
    protected ExamBlockSession mExamBlockSession;
    private Date mAnsweredAt;
    private Attachment[] mAttachments;
    private String mImageUrl;
    private String mNote;
    private boolean mMarked;
    private String mBody;
    private int mQuestionId;
    private ArrayList<AnswerOccurrence> mAnswerOccurrences = new ArrayList<>();
    private boolean mShowAnswer;
    private int mTopicId;
    /**
     * Holds the session id read by loadFromJSON until unflat resolves it. toJSONObject writes the
     * resolved session's id instead, so this stays 0 if the key was absent.
     */
    private int tExamBlockSessionId;

    public QuestionOccurrence(int id) {
        mId = id;
    }

    @Override
    protected void unflat(ExamStore store) {
        // Needs tExamBlockSessionId to have been set by loadFromJSON first; on objects filled only
        // by updateWithJSON the id is still 0.
        mExamBlockSession = store.findExamBlockSessionById(tExamBlockSessionId);
        if (mAnswerOccurrences != null)
            synchronized (mAnswerOccurrences) {
                for (AnswerOccurrence a : mAnswerOccurrences) a.unflat(store);
            }
    }

    /**
     * Returns null when "mId" is absent or when a typed read throws. The instance is registered in
     * sAllQuestionOccurrence before its other fields are read, so an entry for the id exists even
     * when a later parse error makes this return null.
     */
    public static QuestionOccurrence loadFromJSON(JSONObject json) {
        try {
            if (json.has("mId")) {
                int id = json.getInt("mId");
                QuestionOccurrence occurrence = new QuestionOccurrence(id);
                sAllQuestionOccurrence.put(occurrence.mId, occurrence);

                if (json.has("mSynced")) occurrence.mSynced = json.getBoolean("mSynced");
                if (json.has("mAnsweredAt"))
                    occurrence.mAnsweredAt = new Date(json.getLong("mAnsweredAt"));
                // Defaults to no attachments and builds exactly one attachment only for a
                // non-empty image URL, the same rule updateWithJSON applies.
                occurrence.mAttachments = new Attachment[0];
                if (json.has("mImageUrl")) {
                    occurrence.mImageUrl = json.getString("mImageUrl");
                    if (!TextUtils.isEmpty(occurrence.mImageUrl)) {
                        occurrence.mAttachments = new Attachment[1];
                        occurrence.mAttachments[0] = new Attachment(occurrence.mImageUrl);
                    }
                }
                if (json.has("mNote")) occurrence.mNote = json.getString("mNote");
                if (json.has("mBody")) occurrence.mBody = json.getString("mBody");
                if (json.has("mCorrectAnswerOccurrenceId"))
                    occurrence.mCorrectAnswerOccurrenceId = json.getInt("mCorrectAnswerOccurrenceId");
                if (json.has("mUserAnswerOccurrenceId"))
                    occurrence.mUserAnswerOccurrenceId = json.getInt("mUserAnswerOccurrenceId");
                if (json.has("mMarked")) occurrence.mMarked = json.getBoolean("mMarked");
                if (json.has("mQuestionId")) occurrence.mQuestionId = json.getInt("mQuestionId");
                if (json.has("mTopicId")) occurrence.mTopicId = json.getInt("mTopicId");
                // This key holds only the session id, as written by toJSONObject; the object
                // reference is filled in later by unflat.
                if (json.has("mExamBlockSession"))
                    occurrence.tExamBlockSessionId = json.getInt("mExamBlockSession");

                synchronized (occurrence.mAnswerOccurrences) {
                    if (json.has("mAnswerOccurrences")) {
                        JSONArray answerOccurrences = json.getJSONArray("mAnswerOccurrences");
                        occurrence.mAnswerOccurrences.clear();
                        for (int i = 0; i < answerOccurrences.length(); i++) {
                            occurrence.mAnswerOccurrences.add(AnswerOccurrence.loadFromJSON(answerOccurrences.getJSONObject(i)));
                        }
                    }
                }

                return occurrence;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected JSONObject toJSONObject() throws JSONException {

        // Uses the same keys that loadFromJSON reads, so a save-and-load round trip restores this
        // state, plus a "class" key with the simple class name. mShowAnswer and mAttachments are
        // not written; attachments are rebuilt from mImageUrl on load.
        JSONObject result = new JSONObject();

        result.put("class", this.getClass().getSimpleName());
        result.put("mId", mId);
        result.put("mSynced", mSynced);
        if (mAnsweredAt != null) {
            // Stored as epoch milliseconds, which loadFromJSON turns back into a Date with new
            // Date(long).
            result.put("mAnsweredAt", mAnsweredAt.getTime());
        }
        // With org.json, putting a null value removes the key, so a null image URL, note or body
        // is left out and stays null after reloading.
        result.put("mImageUrl", mImageUrl);
        result.put("mNote", mNote);
        result.put("mBody", mBody);
        result.put("mCorrectAnswerOccurrenceId", mCorrectAnswerOccurrenceId);
        result.put("mUserAnswerOccurrenceId", mUserAnswerOccurrenceId);
        result.put("mMarked", mMarked);
        result.put("mQuestionId", mQuestionId);
        result.put("mTopicId", mTopicId);
        // Without a resolved session the key is omitted, so a reload leaves tExamBlockSessionId at
        // 0.
        if (mExamBlockSession != null) result.put("mExamBlockSession", mExamBlockSession.mId);

        JSONArray sessions = new JSONArray();
        synchronized (mAnswerOccurrences) {
            for (AnswerOccurrence a : mAnswerOccurrences) {
                sessions.put(a.toJSONObject());
            }
        }
        result.put("mAnswerOccurrences", sessions);
        return result;
    }

    protected static QuestionOccurrence findQuestionOccurrenceById(int id){
        return sAllQuestionOccurrence.get(id);
    }

    /**
     * Follows relationships, then exam-block-session, then data, then id in a server payload. It
     * returns null instead of throwing when any level is missing.
     */
    public static Integer extractExamBlockSessionIdFrom(JSONObject json) {
        try {
            return json.getJSONObject("relationships").getJSONObject("exam-block-session").getJSONObject("data").getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new map on each call, so later changes to the list do not show up in it; if two
     * answers share an id, the later one in the list wins.
     */
    public HashMap<Integer, AnswerOccurrence> getStoredAnswerOccurrencesDict() {
        synchronized (mAnswerOccurrences) {
            HashMap<Integer, AnswerOccurrence> result = new HashMap<>();
            for (AnswerOccurrence answer : mAnswerOccurrences) {
                result.put(answer.mId, answer);
            }
            return result;
        }
    }

    private void addToAnswerOccurrences(AnswerOccurrence a) {
        synchronized (mAnswerOccurrences) {
            mAnswerOccurrences.add(a);
        }
    }

    /**
     * Inside "attributes", answered-at, image-url, note and body are required: a missing one
     * throws out of the method after the earlier fields were already assigned. The answer ids and
     * "marked" are optional and keep their prior values when absent or unreadable. Inside
     * "relationships", answer-occurrences is required, while question and topic are optional.
     */
    public void updateWithJSON(JSONObject json) throws JSONException {

        // attributes
        {
            if (json.has("attributes")) {
                JSONObject attributes = json.getJSONObject("attributes");
                mAnsweredAt = DateUtils.dateFromString(attributes.getString("answered-at"));

                mImageUrl = attributes.getString("image-url");
                if (!TextUtils.isEmpty(mImageUrl)) {
                    mAttachments = new Attachment[1];
                    mAttachments[0] = new Attachment(mImageUrl);
                } else {
                    mAttachments = new Attachment[0];
                }

                mNote = attributes.getString("note");
                mBody = attributes.getString("body");
                try {
                    mCorrectAnswerOccurrenceId = Utils.nonZeroNumberFromValue(attributes.getInt("correct-answer-occurrence-id"));
                } catch (JSONException e) {
                }

                try {
                    mUserAnswerOccurrenceId = Utils.nonZeroNumberFromValue(attributes.getInt("user-answer-occurrence-id"));
                } catch (JSONException e) {
                }

                // Accepts "marked" as an int, where only 1 means true, then as a boolean, then as
                // the string "true". For example, a JSON true makes getInt fail and getBoolean
                // return true. If all three reads fail, mMarked keeps its old value.
                try {
                    mMarked = (attributes.getInt("marked") == 1);
                } catch (JSONException e1) {
                    try {
                        mMarked = (attributes.getBoolean("marked"));
                    } catch (JSONException e2) {
                        try {
                            mMarked = ("true".equals(attributes.getString("marked")));
                        } catch (JSONException e3) {
                        }
                    }
                }
            }

        }

        // Relationships
        {
            if (json.has("relationships")) {
                JSONObject relationships = json.getJSONObject("relationships");

                ArrayList<Integer> validIds = new ArrayList<>();

                JSONArray answerOccurrences = relationships.getJSONObject("answer-occurrences").getJSONArray("data");
                for (int i = 0; i < answerOccurrences.length(); i++) {
                    int id = answerOccurrences.getJSONObject(i).getInt("id");
                    validIds.add(id);
                }

                // Add answer occurrences that are not stored yet
                HashMap<Integer, AnswerOccurrence> stored = getStoredAnswerOccurrencesDict();
                for (int id : validIds) {
                    if (stored.get(id) == null) {
                        AnswerOccurrence a = new AnswerOccurrence();
                        a.mId = id;
                        addToAnswerOccurrences(a);
                        a.mQuestionOccurrence = this;
                    }
                }
                try {
                    mQuestionId = Utils.nonZeroNumberFromValue(relationships.getJSONObject("question").getJSONObject("data").getInt("id"));
                } catch (JSONException e) {
                }

                try {
                    mTopicId = Utils.nonZeroNumberFromValue(relationships.getJSONObject("topic").getJSONObject("data").getInt("id"));
                } catch (JSONException e) {
                }

            }
        }
    }

    /**
     * Expects an object keyed by each answer's mAnswerId as a string, with a numeric "all" that is
     * truncated to an int. For example, {"42":{"all":17.9}} sets allSchools to 17 on the answer
     * whose mAnswerId is 42. Answers with no entry keep their value, and the exception is printed.
     */
    public void updateAnswerChoicesStatistics(JSONObject json) {
        if (json != null) {
            synchronized (mAnswerOccurrences) {
                for (AnswerOccurrence answer : mAnswerOccurrences) {
                    try {
                        answer.allSchools = (int) json.getJSONObject("" + answer.mAnswerId).getDouble("all");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public int getId() {
        return mId;
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean justSnoozed() {
        return false;
    }

    @Override
    public void speak() {
        // Speaks only while TTS is on and the question is unanswered. stop() cuts off speech in
        // progress before the body is spoken, and Html.fromHtml turns the HTML body into
        // displayable text first.
        if (TTS.isON() && !isAnswered()) {
            String body = getBody();
            if (body != null) {
                TTS.getInstance().stop().speak("Question: " + Html.fromHtml(body));
            }
            speakPossibleAnswers();
        }
    }

    @Override
    public boolean isAnswered() {
        return mUserAnswerOccurrenceId != -1;
    }

    @Override
    public String getMoreInfo() {
        return null;
    }

    @Override
    public Attachment[] getAttachments() {
        return mAttachments;
    }

    @Override
    public Attachment[] getMoreInfoAttachments() {
        return new Attachment[0];
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public Answer getAnswer() {
        return null;
    }

    @Override
    public ArrayList<Concept> getConceptsArray(boolean sorted) {
        return null;
    }

    @Override
    public SparseArray<Concept> conceptsDict() {
        return null;
    }

    @Override
    public boolean isSnoozed() {
        return false;
    }

    @Override
    public QuestionType getQuestionType() {
        return QuestionType.choice;
    }

    @Override
    public int getRightAnswerId() {
        return mCorrectAnswerOccurrenceId;
    }

    /**
     * getRightAnswerIndex locks the same list again, which Java allows because monitors are
     * reentrant. If the correct id is not found, the index falls back to 0 and the first answer is
     * returned; an empty list throws IndexOutOfBoundsException.
     */
    @Override
    public IAnswer getRightAnswer() {
        synchronized (mAnswerOccurrences) {
            return mAnswerOccurrences.get(getRightAnswerIndex());
        }
    }

    @Override
    public int getRightAnswerIndex() {
        return getIndexOfAnswerId(mCorrectAnswerOccurrenceId);
    }

    @Override
    public IAnswer[] getPossibleAnswers() {
        synchronized (mAnswerOccurrences) {
            // Sorts the shared list in place, so the order other methods see changes too. The
            // returned array is a new snapshot of that list.
            sortAnswers();
            return mAnswerOccurrences.toArray(new IAnswer[mAnswerOccurrences.size()]);
        }
    }

    @Override
    public void speakPossibleAnswers() {
        if (TTS.isON()) {
            IAnswer a;
            String body;
            synchronized (mAnswerOccurrences) {
                if (mAnswerOccurrences != null && mAnswerOccurrences.size() != 0) {
                    // Walks the list in its current order without calling sortAnswers; each letter
                    // comes from the position i through ChoiceAnswerAdapter.getAnswerLetter.
                    for (int i = 0; i < mAnswerOccurrences.size(); i++) {
                        a = mAnswerOccurrences.get(i);
                        body = a.getBody();
                        if (body != null) {
                            TTS.getInstance().speak("Answer " + ChoiceAnswerAdapter.getAnswerLetter(i) + ": " + Html.fromHtml(body));
                        }
                    }

                }
            }
        }
    }

    @Override
    public int getSelectedAnswerId() {
        return mUserAnswerOccurrenceId;
    }

    @Override
    public int getIndexOfAnswerId(int possible_answer_id) {
        synchronized (mAnswerOccurrences) {
            sortAnswers();
            for (int i = 0; i < mAnswerOccurrences.size(); i++) {
                if (possible_answer_id == mAnswerOccurrences.get(i).getId()) {
                    return i;
                }
            }
            return 0;
        }
    }

    @Override
    public String getExplanation() {
        return null;
    }

    @Override
    public String htmlRepresentation(boolean showMore) {
        String result;

        // Returns null when there is no body. Otherwise it appends the bodies of every answer
        // reporting isCorrectAnswer, joined with no separator.
        if (mBody == null) {
            result = null;
        } else {
            result = "<b>Q:</b><br>" + mBody + "<br><br><b>A:</b><br>";
            if (getQuestionType() == QuestionType.choice) {
                synchronized (mAnswerOccurrences) {
                    if (mAnswerOccurrences.size() > 0) {
                        for (IAnswer pa : mAnswerOccurrences) {
                            if (pa.isCorrectAnswer()) {
                                String paBody = pa.getBody();
                                if (paBody != null) result += paBody;
                            }
                        }
                    }
                }
            } else {
                Answer answer = getAnswer();
                if (answer != null) {
                    String aBody = answer.getBody();
                    if (!TextUtils.isEmpty(aBody)) result += aBody;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isSynced() {
        return mSynced;
    }

    @Override
    public Recall getRecall() {
        return null;
    }

    @Override
    public Recall setScore(int assignment_id, int score, MyDatabase db, boolean isSynced) {
        return null;
    }

    @Override
    public Topic getTopic() {
        // Looks the topic up through Topic.findTopicById on each call, so the result is
        // null-or-current rather than cached here.
        return Topic.findTopicById(mTopicId);
    }

    @Override
    public Recall updateCVRecall(int assignment_id, int selected_possible_answer_id) {
        return null;
    }

    public int getCorrectAnswerOccurrenceId() {
        return mCorrectAnswerOccurrenceId;
    }

    public int getUserAnswerOccurrenceId() {
        return mUserAnswerOccurrenceId;
    }

    public String getNote() {
        return mNote;
    }

    /**
     * Sorts by mOrder ascending. Collections.sort is stable, so answers with equal order keep
     * their relative position. Both callers hold the lock on mAnswerOccurrences while calling it.
     */
    private void sortAnswers() {
        Collections.sort(mAnswerOccurrences, new Comparator<AnswerOccurrence>() {
            @Override
            public int compare(AnswerOccurrence o1, AnswerOccurrence o2) {
                // Compares explicitly instead of subtracting, which avoids int overflow for
                // extreme mOrder values.
                return (o1.mOrder < o2.mOrder) ? -1 : (o1.mOrder == o2.mOrder) ? 0 : 1;
            }
        });
    }

    public String answerTimeStamp() {
        return (mAnsweredAt != null) ? DateUtils.dateToString(mAnsweredAt) : null;
    }

    public boolean isMarked() {
        return mMarked;
    }

    public void setSynced(boolean synced) {
        mSynced = synced;
    }

    /**
     * A null argument means "leave unchanged". Any actual change clears mSynced and saves the
     * whole store once. A non-null newAnsweredAt always counts as a change, even when it equals
     * the current date. For example, updateState(true, null, null, null) when mMarked is already
     * true changes nothing and does not save.
     */
    public void updateState(Boolean newMarked, Integer newUserAnswerOccurrenceId, Date newAnsweredAt, String newNote) {
        boolean s = true;
        if (newMarked != null && mMarked != newMarked) {
            mMarked = newMarked;
            s = false;
        }
        // The Integer is unboxed for the comparison, so it compares values; the null check first
        // avoids a NullPointerException from unboxing.
        if (newUserAnswerOccurrenceId != null && mUserAnswerOccurrenceId != newUserAnswerOccurrenceId) {
            mUserAnswerOccurrenceId = newUserAnswerOccurrenceId;
            s = false;
        }
        if (newAnsweredAt != null) {
            mAnsweredAt = newAnsweredAt;
            s = false;
        }
        if (newNote != null && !newNote.equals(mNote)) {
            mNote = newNote;
            s = false;
        }
        if (!s) {
            mSynced = s;
            ExamStore.getInstance().save();
        }
    }

    public void setShowAnswer(boolean showAnswer) {
        mShowAnswer = showAnswer;
    }

    public boolean isShowAnswer() {
        return mShowAnswer;
    }
}
