/*
 * Holds one answer option within a question occurrence, together with whether the user picked it.
 * Stored JSON is read by loadFromJSON, which keeps the owning question only as an id in
 * tQuestionOccurrenceId. unflat must run afterwards to resolve that id into mQuestionOccurrence,
 * and isCorrectAnswer depends on it. toJSONObject writes the same keys back, and updateWithJSON
 * applies a response made of attributes and relationships objects with hyphenated keys.
 */
package me.firecracker.common.Model.exam;

import me.firecracker.common.Model.base.IAnswer;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerOccurrence extends BaseExamObject implements IAnswer {

    protected int mId;
    private String mExplanation;
    private String mBody;
    protected int mOrder;
    protected int mAnswerId;
    private boolean mIsUserAnswer;

    protected QuestionOccurrence mQuestionOccurrence;

    // after adding all object to store, some different may depend on the stored data
    private int tQuestionOccurrenceId;

    public int allSchools = -1;

    /**
     * The store argument is not used here; the link is looked up through
     * QuestionOccurrence.findQuestionOccurrenceById with the id saved at load time.
     */
    @Override
    protected void unflat(ExamStore store) {
        mQuestionOccurrence = QuestionOccurrence.findQuestionOccurrenceById(tQuestionOccurrenceId);
    }

    /**
     * Each key is optional, so a missing one leaves the field at its default (0, null or false). A
     * value of the wrong type throws, is printed, and makes the whole method return null.
     */
    public static AnswerOccurrence loadFromJSON(JSONObject jsonObject) {
        AnswerOccurrence object;

        try {
            object = new AnswerOccurrence();
            if (jsonObject.has("mId")) object.mId = jsonObject.getInt("mId");
            if (jsonObject.has("mExplanation")) object.mExplanation = jsonObject.getString("mExplanation");
            if (jsonObject.has("mBody")) object.mBody = jsonObject.getString("mBody");
            if (jsonObject.has("mOrder")) object.mOrder = jsonObject.getInt("mOrder");
            if (jsonObject.has("mIsUserAnswer")) object.mIsUserAnswer = jsonObject.getBoolean("mIsUserAnswer");
            if (jsonObject.has("mAnswerId")) object.mAnswerId = jsonObject.getInt("mAnswerId");
            // The stored key holds an id, not an object, so it waits in the temporary field until
            // unflat.
            if (jsonObject.has("mQuestionOccurrence")) object.tQuestionOccurrenceId = jsonObject.getInt("mQuestionOccurrence");

        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;

    }

    protected JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(CLASS_NAME, this.getClass().getSimpleName());

        jsonObject.put("mId", mId);
        jsonObject.put("mExplanation", mExplanation);
        jsonObject.put("mBody", mBody);
        jsonObject.put("mOrder", mOrder);
        jsonObject.put("mIsUserAnswer", mIsUserAnswer);
        jsonObject.put("mAnswerId", mAnswerId);

        // Written as an id only. When unresolved, the id read at load time is written instead.
        if (mQuestionOccurrence != null) jsonObject.put("mQuestionOccurrence", mQuestionOccurrence.mId);
        else if (tQuestionOccurrenceId != 0) jsonObject.put("mQuestionOccurrence", tQuestionOccurrenceId);

        return jsonObject;
    }

    public void updateWithJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("attributes")) {
            JSONObject attributes = jsonObject.getJSONObject("attributes");
            if (attributes.has("explanation")) mExplanation = attributes.getString("explanation");
            if (attributes.has("body")) mBody = attributes.getString("body");
            // The server's position becomes mOrder.
            if (attributes.has("position")) mOrder = attributes.getInt("position");
            if (attributes.has("is-user-answer")) mIsUserAnswer = attributes.getBoolean("is-user-answer");
        }

        if (jsonObject.has("relationships")) {
            try {
                JSONObject relationships = jsonObject.getJSONObject("relationships");

                // A missing step anywhere on the answer-choice, data, id path throws here and is
                // caught below, leaving mAnswerId as it was. Type errors in the attributes block
                // above go to the caller instead.
                JSONObject answerChoice = relationships.getJSONObject("answer-choice");
                JSONObject data = answerChoice.getJSONObject("data");
                mAnswerId = Utils.nonZeroNumberFromValue(data.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getId() {
        return mId;
    }

    public String getBody(){
        return mBody;
    }

    /**
     * Precondition: unflat must have set mQuestionOccurrence. The answer is correct when this
     * occurrence's id equals the question's correct answer occurrence id, for example id 7 against
     * correct id 7.
     */
    public boolean isCorrectAnswer() {
        return mQuestionOccurrence.getCorrectAnswerOccurrenceId() == mId;
    }

    public String getExplanation(){
        return mExplanation;
    }

    public void setIsUserAnswer(boolean isUserAnswer) {
        mIsUserAnswer = isUserAnswer;
    }
}
