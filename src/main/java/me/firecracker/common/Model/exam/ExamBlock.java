/*
 * Holds one block of an exam: its position, declared question count, duration and average correct
 * count, plus a link back to its Exam. Stored JSON comes in through loadFromJSON, which keeps the
 * exam as an id until unflat resolves it through the ExamStore, and toJSONObject writes the exam
 * back as its id. Exam finds or creates and links blocks in updateExamBlocks, then feeds them
 * server attributes through updateWithJSON in processIncluded.
 */
package me.firecracker.common.Model.exam;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamBlock extends BaseExamObject {

    protected int mId;
    protected int mOrder;
    protected double mAvgCorrectQuestionsCount;
    protected int mQuestionsCount;
    protected int mDurationMinutes;

    private Exam mExam;
    // after adding all object to store, some different may depend on the stored data
    private int tExamId;

    public void setExam(Exam exam) {
        mExam = exam;
    }

    public ExamBlock(int id) {
        mId = id;
    }

    @Override
    protected void unflat(ExamStore store) {
        mExam = store.findExamById(tExamId);
    }

    /**
     * mId is required: without it the exception is printed and null is returned. The other keys
     * are optional and keep their defaults.
     */
    public static ExamBlock loadFromJSON(JSONObject jsonObject) {
        ExamBlock object;

        try {
            int id = jsonObject.getInt("mId");
            object = new ExamBlock(id);
            if (jsonObject.has("mOrder")) object.mOrder = jsonObject.getInt("mOrder");
            if (jsonObject.has("mAvgCorrectQuestionsCount")) object.mAvgCorrectQuestionsCount = jsonObject.getDouble("mAvgCorrectQuestionsCount");
            if (jsonObject.has("mQuestionsCount")) object.mQuestionsCount = jsonObject.getInt("mQuestionsCount");
            if (jsonObject.has("mDurationMinutes")) object.mDurationMinutes = jsonObject.getInt("mDurationMinutes");
            if (jsonObject.has("mExam")) object.tExamId = jsonObject.getInt("mExam");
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
        jsonObject.put("mOrder", mOrder);
        jsonObject.put("mAvgCorrectQuestionsCount", mAvgCorrectQuestionsCount);
        jsonObject.put("mQuestionsCount", mQuestionsCount);
        jsonObject.put("mDurationMinutes", mDurationMinutes);

        if (mExam != null) jsonObject.put("mExam", mExam.getId());

        return jsonObject;
    }

    /**
     * Each attribute sits in its own try, so a missing or wrongly typed key leaves only that field
     * unchanged while the others still update. The server's position maps to mOrder.
     */
    public void updateWithJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("attributes")) {
            JSONObject attributes = jsonObject.getJSONObject("attributes");
            try {
                mAvgCorrectQuestionsCount = attributes.getDouble("avg-correct-questions-count");
            } catch (JSONException e) {}
            try {
                mOrder = attributes.getInt("position");
            } catch (JSONException e) {}
            try {
                mQuestionsCount = attributes.getInt("questions-count");
            } catch (JSONException e) {}
            try {
                mDurationMinutes = attributes.getInt("duration-minutes");
            } catch (JSONException e) {}
        }
    }

    public int getId() {
        return mId;
    }

    public int getQuestionsCount(){
        return mQuestionsCount;
    }

    public int getMinutesCount() {
        return mDurationMinutes;
    }

    public double getAvgCorrectQuestionsCount(){
        return mAvgCorrectQuestionsCount;
    }
}
