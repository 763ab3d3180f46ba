/*
 * Keeps one recall of a question (score, selected answer choice, timestamp and a synced flag) as a
 * row in the RECALLS table keyed by question_id, and formats it as strings and JSON. Callers build
 * a Recall, change the score or selected answer, then call saveToDB, which updates the row for the
 * question or inserts one if none matched. A changed score clears the synced flag. An unchanged
 * score, markAsSynced, or a stored value of 1 sets it. getStatus and getJSONObjectForCV grade the
 * selected answer by finding the question through the current user's assignment.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Network.ServerAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Recall extends DBItem {

    private static final String LOG_TAG = "Recall";

    private int assignment_id;
    private int question_id;
    private int score;
    private Date timestamp;
    /**
     * False means the current score has not been marked synced. It is stored in the synced column
     * as 1 or 0.
     */
    private boolean synced = false;
    /**
     * getStatus compares this with IAnswer ids, and getJSONObjectForCV checks it against -1.
     */
    private int selected_possible_answer_id;

    /**
     * Fields keep Java defaults: zero ids and score, null timestamp, unsynced.
     */
    protected Recall() {
    }


    /**
     * Score -1 is outside isValidScore's 1 to 5 range. The timestamp stays null, so
     * getContentValues leaves it out.
     */
    public Recall(int assignment_id, int question_id, int selected_possible_answer_id) {
        this.assignment_id = assignment_id;
        this.question_id = question_id;
        this.score = -1;
        this.timestamp = null;
        this.synced = false;
        this.selected_possible_answer_id = selected_possible_answer_id;

    }

    /**
     * selected_possible_answer_id stays 0, so getStatus matches it only against an answer whose id
     * is 0.
     */
    public Recall(int assignment_id, int question_id, int score, Date timestamp, boolean isSynced) {
        this.assignment_id = assignment_id;
        this.question_id = question_id;
        this.score = score;
        this.timestamp = timestamp;
        this.synced = isSynced;
    }

    public void markAsSynced() {
        this.synced = true;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getAssignmentId() {
        return assignment_id;
    }

    /**
     * Setting the same score again marks the recall synced without changing it; a different score
     * is stored and marked unsynced, so it is posted.
     */
    public void updateScore(int new_score) {
        if (score == new_score) {
            synced = true;
        } else {
            score = new_score;
            synced = false;
        }
    }

    public void updateSelectedPossibleAnswerId(int selected_possible_answer_id) {
        this.selected_possible_answer_id = selected_possible_answer_id;
    }

    /**
     * The id is concatenated into the WHERE clause. saveToDB inserts only when no row for the id
     * was updated, so each id gets a single row when written through it.
     */
    public static Cursor getCursor(MyDatabase sqLiteDatabase, int question_id) {
        return sqLiteDatabase.query("RECALLS", new String[]{"question_id", "score", "selected_possible_answer_id", "synced", "timestamp"}, "question_id=" + question_id, null, null, null, null);
    }

    /**
     * Keys the row by this recall's own question_id.
     */
    public void saveToDB(MyDatabase sqLiteDatabase) {
        saveToDB(sqLiteDatabase, question_id);
    }

    @Override
    protected void saveToDB(MyDatabase sqLiteDatabase, int question_id) {
        // With no current user, nothing is written and nothing signals it.
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            ContentValues cv = getContentValues();
            cv.put("question_id", question_id);

            // update returns the count of changed rows. Zero means no row exists for this question
            // yet, so one is inserted. assignment_id is never stored in the row.
            if (sqLiteDatabase.update("RECALLS", cv, "question_id=" + question_id, null) == 0)
                sqLiteDatabase.insert("RECALLS", null, cv);
        }
    }

    @Override
    protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor) {

        // assignment_id is not read back from the row, so it keeps its prior value.
        this.question_id = cursor.getInt(cursor.getColumnIndex("question_id"));
        this.score = cursor.getInt(cursor.getColumnIndex("score"));
        this.selected_possible_answer_id = cursor.getInt(cursor.getColumnIndex("selected_possible_answer_id"));
        this.synced = (cursor.getInt(cursor.getColumnIndex("synced")) == 1);
        // The timestamp column holds epoch milliseconds, as written by getContentValues.
        this.timestamp = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
        return true;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("score", score);
        cv.put("selected_possible_answer_id", selected_possible_answer_id);
        cv.put("synced", synced ? 1 : 0);
        // With a null timestamp the column is left out, so an update keeps the stored timestamp.
        if (timestamp != null) {
            cv.put("timestamp", timestamp.getTime());
        }
        return cv;
    }

    @Override
    public void deleteFromDB(MyDatabase sqLiteDatabase, int question_id) {
        try {
            // SQLite errors are printed and swallowed, so the caller cannot tell that a delete
            // failed.
            sqLiteDatabase.delete("RECALLS", "question_id=" + question_id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public int getScore() {
        return score;
    }

    /**
     * Valid scores are 1 through 5. The -1 set by the three-argument constructor fails this check.
     */
    public static boolean isValidScore(int score) {
        return (score >= 1 && score <= 5);
    }

    /**
     * The current user must be non-null, because it is dereferenced at once. If the assignment,
     * the question or an answer with the selected id is missing, the result is unanswered.
     */
    public RecallStatus getStatus(int assignment_id) {
        Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);

        Question question = null;
        if (assignment != null) {
            question = assignment.getQuestionById(this.question_id);
        }

        if (question != null) {
            for (IAnswer po : question.getPossibleAnswers()) {
                if (selected_possible_answer_id == po.getId()) {
                    return po.isCorrectAnswer() ? RecallStatus.correct : RecallStatus.incorrect;
                }
            }
        }

        return RecallStatus.unanswered;
    }

    /**
     * Formats local time with a numeric zone offset such as +0200. The timestamp must be non-null.
     */
    private String createTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return format.format(timestamp);
    }

    /**
     * Moves the timestamp back by the raw zone offset (DST ignored), then formats it with
     * milliseconds and a literal Z.
     */
    private String createTimeStampConvertedToUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        return format.format(UserDate.convertToUTC(timestamp));
    }

    @Override
    public String toString() {
        // Array-style text: question id, score, quoted timestamp, assignment id.
        return "[" + question_id + "," + score + "," + "\"" + createTimeStamp() + "\"," + assignment_id + "]";
    }

    public String toStringForPosting() {
        return "[" + question_id + "," + score + "," + "\"" + createTimeStampConvertedToUTC() + "\"," + assignment_id + "]";
    }

    /**
     * Returns null when the question is not found. getStatus never returns null, so the check
     * below passes when either the selected id or the right answer id differs from -1.
     */
    public JSONObject getJSONObjectForCV(int assignment_id) throws JSONException {
        final JSONObject result;
        Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);

        Question question = null;
        if (assignment != null) {
            question = assignment.getQuestionById(this.question_id);
        }

        if (question != null) {
            final int correct_answer_id = question.getRightAnswerId();
            final RecallStatus status = getStatus(assignment_id);
            if (selected_possible_answer_id != -1 || ((correct_answer_id != -1) && (status != null))) {
                result = new JSONObject();
                result.put("assignment_id", assignment_id);
                result.put("question_id", question_id);
                // answer_status is the enum name: correct, incorrect or unanswered.
                result.put("answer_status", status.name());
                result.put("selected_answer_choice", selected_possible_answer_id);
                result.put("correct_answer_choice", correct_answer_id);

                return result;
            }
        }

        return null;
    }

    /**
     * The timestamp keeps only the local calendar date and is left out when null. JSON errors are
     * printed, and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", question_id);
            json.put("score", score);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            if (timestamp != null) {
                json.put("timestamp", format.format(timestamp));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }
}
