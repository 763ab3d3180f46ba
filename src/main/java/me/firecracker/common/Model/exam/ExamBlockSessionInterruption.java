/*
 * Records one pause of an exam block session as an interruption time and a resume time; a null
 * resume time means the pause is still open. Local JSON stores the owning session only by id in
 * tExamBlockSessionId, so unflat(store) must run after loadFromJSON to link mExamBlockSession.
 * updateWithJSON refreshes both times from a server payload.
 */
package me.firecracker.common.Model.exam;

import java.util.Date;

import me.firecracker.common.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamBlockSessionInterruption extends BaseExamObject {

    protected int mId;
    protected ExamBlockSession mExamBlockSession;
    private Date mInterruptedAt;
    private Date mResumedAt;
    /**
     * Holds the session id from local JSON until unflat resolves it. toJSONObject writes the id
     * from the linked session, not this field.
     */
    private int tExamBlockSessionId;

    @Override
    protected void unflat(ExamStore store) {
        mExamBlockSession = store.findExamBlockSessionById(tExamBlockSessionId);
    }

    /**
     * Missing keys keep their defaults. A value of the wrong type makes the whole result null.
     */
    public static ExamBlockSessionInterruption loadFromJSON(JSONObject json) {
        ExamBlockSessionInterruption interruption = null;
        try {
            interruption = new ExamBlockSessionInterruption();
            if (json.has("mId"))
                interruption.mId = json.getInt("mId");
            if (json.has("mInterruptedAt"))
                interruption.mInterruptedAt = new Date(json.getLong("mInterruptedAt"));
            if (json.has("mResumedAt"))
                interruption.mResumedAt = new Date(json.getLong("mResumedAt"));
            if (json.has("mExamBlockSession"))
                interruption.tExamBlockSessionId = json.getInt("mExamBlockSession");
        } catch (JSONException e) {
            e.printStackTrace();
            interruption = null;
        }
        return interruption;
    }

    @Override
    protected JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("class", getClass().getSimpleName());

        result.put("mId", mId);
        // Times are written as epoch milliseconds and left out when null, so loadFromJSON restores
        // them as null.
        if (mInterruptedAt != null)
            result.put("mInterruptedAt", mInterruptedAt.getTime());
        if (mResumedAt != null)
            result.put("mResumedAt", mResumedAt.getTime());
        if (mExamBlockSession != null)
            result.put("mExamBlockSession", mExamBlockSession.mId);

        return result;
    }

    /**
     * Both attributes are required. If "interrupted-at" is missing, nothing changes. If only
     * "resumed-at" is missing, the interruption time has already been replaced when the
     * JSONException reaches the caller.
     */
    public void updateWithJSON(JSONObject json) throws JSONException {
        if (json.has("attributes")) {
            JSONObject attributes = json.getJSONObject("attributes");
            mInterruptedAt = DateUtils.dateFromString(attributes.getString("interrupted-at"));
            mResumedAt = DateUtils.dateFromString(attributes.getString("resumed-at"));
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Null while the interruption is open. ExamBlockSession.currentInterruption uses this to find
     * the active pause.
     */
    public Date getResumedAt() {
        return mResumedAt;
    }

    public void setResumedAt(Date date) {
        mResumedAt = date;
    }

    public Date getInterruptedAt() {
        return mInterruptedAt;
    }

    public void setInterruptedAt(Date date) {
        mInterruptedAt = date;
    }

    public String resumedTimeStamp() {
        return mResumedAt != null ? DateUtils.dateToString(mResumedAt) : null;
    }

    public String interruptedTimeStamp() {
        return mInterruptedAt != null ? DateUtils.dateToString(mInterruptedAt) : null;
    }

    public ExamBlockSession getExamBlockSession() {
        return mExamBlockSession;
    }

    public void setExamBlockSession(ExamBlockSession s) {
        mExamBlockSession = s;
    }

}
