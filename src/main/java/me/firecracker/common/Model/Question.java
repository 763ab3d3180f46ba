/*
 * Holds one course question with its body, extra info, explanation, type, model answer, choice
 * options, attachments, concepts and the learner's recall. A Question is built either from a
 * server JSON object or from a QUESTIONS row, after which loadFromDB pulls each child table keyed
 * by the question id. Saves fan out the same way: each child helper first deletes the rows for
 * this id and then inserts the current ones, and writes happen only while ServerAPI reports a
 * current user. setScore records the score in the local recall row and then posts any unsynced
 * recall to the server. Display and speech helpers build HTML answers, shuffle or restore option
 * order, and read the question aloud, while one static field shared by every instance remembers
 * the last snoozed question id.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;
import me.firecracker.common.utils.HtmlUtils;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent question within course.
 * It also stores the recall for this question.
 */
public class Question  extends DBItem implements IQuestion {
    private final static String LOG_TAG = "Question";
    private int id;
    /**
     * Starts at -1 and stays -1 when the JSON has no topic_id or its value is not an int, so
     * getTopic then looks up topic -1.
     */
    private int topic_id = -1;
    private String body;
    private String more_info;
    private String explanation;
    private String type;
    private ArrayList<Concept> concepts;
    /**
     * Persisted in the "orderby" column by both getContentValues and updateSnoozeToDB.
     */
    protected int order;
    /**
     * Stored as the integer 1 or 0, and read back as true only when the column equals 1.
     */
    private boolean snoozed;
    private Recall recall;
    private Answer answer;
    private PossibleAnswer[] possibleAnswers;
    private Attachment[] attachments;
    private Attachment[] more_info_attachments;
    /**
     * In this class it is only read from and written to the conceptBlockTagId column; the JSON
     * constructor leaves it at 0.
     */
    private int conceptBlockTagId;
    /**
     * Static, so every Question shares it: it holds the id of the question most recently passed to
     * snooze(), and justSnoozed compares against it.
     */
    private static int sJustSnoozedQuestionHash;

    public Question() {
        super();
    }

    /**
     * Keys id, body, explanation, question_type, question_possible_answers and attachments are
     * required, because getInt, getString and getJSONArray throw JSONException when they are
     * absent; more_info, questionable, concepts, more_info_attachments and topic_id are optional.
     */
    public Question(JSONObject json) throws JSONException, ParseException
    {
        if (json == null){
            throw new JSONException("json is null");
        }

        this.id = json.getInt("id");
        this.body = json.getString("body");
        // The stored body is the output of HtmlUtils.setTableBorder, not the raw server string,
        // and that altered form is what saveToDB persists.
        this.body = HtmlUtils.setTableBorder(body);
        if (json.has("more_info")) {
            this.more_info = json.getString("more_info");
        }
        this.explanation = json.getString("explanation");
        this.type = json.getString("question_type");
        if (json.has("questionable")) {
            // The answer receives this question's id so that it is tied to its question when it is
            // saved under that id.
            this.answer = new Answer(json.getJSONObject("questionable"), id);
        }
        
        JSONArray pas = json.getJSONArray("question_possible_answers");
        this.possibleAnswers = new PossibleAnswer[pas.length()];
        for (int i = 0; i < pas.length(); i++) {
            // The loop index i is handed to each PossibleAnswer along with its JSON, recording the
            // option's position in server order.
            this.possibleAnswers[i] = new PossibleAnswer(pas.getJSONObject(i), i);
        }

        if(json.has("concepts")){
            // concepts is still null at this point, so every concept is created new and its order
            // is its position in the JSON array.
            updateConceptsWithJSON(json.getJSONArray("concepts"));
        }
        
        JSONArray att = json.getJSONArray("attachments");
        this.attachments = new Attachment[att.length()];
        for (int i = 0; i < att.length(); i++) {
            this.attachments[i] = new Attachment(att.getJSONObject(i), Attachment.Type.QUESTION_ATTACHMENT);
        }

        // more_info_attachments is never left null on this path: a missing key, or an array that
        // fails to parse partway through, both leave an empty array.
        if (json.has("more_info_attachments")){
            try {
                att = json.getJSONArray("more_info_attachments");
                this.more_info_attachments = new Attachment[att.length()];
                for (int i = 0; i < att.length(); i++) {
                    this.more_info_attachments[i] = new Attachment(att.getJSONObject(i), Attachment.Type.MORE_INFO_ATTACHMENT);
                }
            }catch (JSONException ignored){
                this.more_info_attachments = new Attachment[]{};
            }
        }else{
            this.more_info_attachments = new Attachment[]{};
        }

        // A topic_id that is present but not an int is ignored, so topic_id keeps its default of
        // -1.
        if (json.has("topic_id")) {
            try {
                this.topic_id = json.getInt("topic_id");
            } catch (JSONException ignored) {

            }
        }

        Log.i(LOG_TAG, "Question Created id="+this.id+" body="+this.body);
    }

    /**
     * Download all attachments - to make them present on device locally
     */
    public void downloadAttachments(){
        if (attachments != null){
            for (Attachment att : attachments){
                att.downloadBitmap(null);
            }
        }
        if (more_info_attachments != null){
            for (Attachment att : more_info_attachments){
                att.downloadBitmap(null);
            }
        }
    }

    /**
     * The selected column names must match those read in loadFromDB. assign_id is concatenated
     * straight into the WHERE clause, and the caller must iterate and close the returned cursor.
     */
    public static Cursor getCursor(MyDatabase sqLiteDatabase, int assign_id){
        return sqLiteDatabase.query("QUESTIONS",
                new String[]{"id",
                        "body",
                        "more_info",
                        "explanation",
                        "type",
                        "orderby",
                        "snoozed",
                        "topic_id",
                        "conceptBlockTagId",},
                "assign_id" + "=" + assign_id, null, null, null, null);
    }

    /**
     * The first call creates a Recall stamped with the current date; later calls change only its
     * score. The RECALLS row for this id is then deleted and rewritten, so this path keeps at most
     * one row per question. A failed delete is only logged, and the save still runs.
     */
    public Recall updateRecall(MyDatabase db, int assign_id, int score, boolean isSynced)
    {
        if (recall == null){
            recall = new Recall(assign_id, id, score, new Date(), isSynced);
        }else {
            recall.updateScore(score);
        }

        try {
            db.delete("RECALLS", "question_id" + "=" + id, null);
        }catch (SQLiteException e)
        {
            e.printStackTrace();
        }

        recall.saveToDB(db, id);

        return recall;
    }

    @Override
    public Recall updateCVRecall(int assign_id, int selected_possible_answer_id) {
        if (recall == null){
            recall = new Recall(assign_id, id, selected_possible_answer_id);
        }else {
            recall.updateSelectedPossibleAnswerId(selected_possible_answer_id);
        }

        return recall;
    }

    @Override
    protected void saveToDB(MyDatabase sqLiteDatabase, int assign_id) {
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            ContentValues cv = getContentValues();
            cv.put("assign_id", assign_id);
            sqLiteDatabase.insert("QUESTIONS", null, cv);

            saveAnswerToDB(sqLiteDatabase);
            savePosibleAnswersToDB(sqLiteDatabase);
            saveAttachmentsToDB(sqLiteDatabase);
            saveRecallToDB(sqLiteDatabase);
            saveConceptsToDB(sqLiteDatabase);
        }
    }

    /**
     * Only orderby and snoozed are written, and the row must match both id and assign_id, so the
     * same question under another assignment is untouched. The logged count is 0 when no row
     * matched.
     */
    public void updateSnoozeToDB(MyDatabase sqLiteDatabase, int assign_id) {
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            ContentValues cv = new ContentValues();
            cv.put("orderby", order);
            cv.put("snoozed", snoozed ? 1 : 0);
            int updated = sqLiteDatabase.update("QUESTIONS", cv,
                    "id" + "=" + id +
                            " AND " + "assign_id" + "=" + assign_id, null);
            Log.d(LOG_TAG, "updateSnoozeToDB: assign_id=" +assign_id+" question_id="+id+" updated: "+updated);
        }
    }

    @Override
    protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor) {

        id = cursor.getInt(cursor.getColumnIndex("id"));
        body = cursor.getString(cursor.getColumnIndex("body"));
        more_info = cursor.getString(cursor.getColumnIndex("more_info"));
        explanation = cursor.getString(cursor.getColumnIndex("explanation"));
        order = cursor.getInt(cursor.getColumnIndex("orderby"));
        snoozed = cursor.getInt(cursor.getColumnIndex("snoozed")) == 1;
        type = cursor.getString(cursor.getColumnIndex("type"));
        topic_id = cursor.getInt(cursor.getColumnIndex("topic_id"));
        conceptBlockTagId = cursor.getInt(cursor.getColumnIndex("conceptBlockTagId"));

        loadAnswerFromDB(sqLiteDatabase);
        loadPosibleAnswersFromDB(sqLiteDatabase);
        loadAttachmentsFromDB(sqLiteDatabase);
        loadRecallFromDB(sqLiteDatabase);
        loadConceptsFromDB(sqLiteDatabase);

        return true;
    }

    @Override
    public void deleteFromDB(MyDatabase sqLiteDatabase, int parent_id_not_used_here){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("QUESTIONS",
                        "id" + "=" + id, null);
            }catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            if (answer != null) {
                answer.deleteFromDB(sqLiteDatabase, id);
            }

            if (recall != null) {
                recall.deleteFromDB(sqLiteDatabase, id);
            }

            if (possibleAnswers != null) {
                for (int i = 0; i < possibleAnswers.length; i++) {
                    possibleAnswers[i].deleteFromDB(sqLiteDatabase, id);
                }
            }

            if (attachments != null) {
                for (int i = 0; i < attachments.length; i++) {
                    attachments[i].deleteFromDB(sqLiteDatabase, id);
                }
            }

            if (more_info_attachments != null) {
                for (int i = 0; i < more_info_attachments.length; i++) {
                    more_info_attachments[i].deleteFromDB(sqLiteDatabase, id);
                }
            }

            try {
                sqLiteDatabase.delete("CONCEPT_Q", "question_id=?", new String[]{String.valueOf(id)});
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The existing ANSWERS rows for this id are always cleared first, so a null answer leaves the
     * question with no stored answer.
     */
    protected void saveAnswerToDB(MyDatabase sqLiteDatabase){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("ANSWERS", "question_id" + "=" + id, null);
            }catch (SQLiteException e)
            {
                e.printStackTrace();
            }
            if (this.answer != null) {
                this.answer.saveToDB(sqLiteDatabase, id);
            }
        }
    }
    /**
     * Returns false only when the cursor is null. Only the first row is used, and when there are
     * no rows the answer field keeps whatever it held before.
     */
    protected boolean loadAnswerFromDB(MyDatabase sqLiteDatabase){
        Cursor answer_cursor = Answer.getCursor(sqLiteDatabase, id);
        if (answer_cursor == null){
            return false;
        }
        if (answer_cursor.getCount() > 0 && answer_cursor.moveToFirst())
        {
            this.answer = new Answer();
            this.answer.loadFromDB(sqLiteDatabase, answer_cursor);
        }
        answer_cursor.close();
        return true;
    }

    /**
     * Same delete-then-insert pattern as saveAnswerToDB, applied to RECALLS.
     */
    protected void saveRecallToDB(MyDatabase sqLiteDatabase){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("RECALLS", "question_id" + "=" + id, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (this.recall != null) {
                this.recall.saveToDB(sqLiteDatabase, id);
            }
        }
    }

    /**
     * Mirrors loadAnswerFromDB: a null cursor gives false, only the first row is read, and an
     * empty result leaves recall unchanged.
     */
    protected boolean loadRecallFromDB(MyDatabase sqLiteDatabase){
        Cursor recall_cursor = Recall.getCursor(sqLiteDatabase, id);
        if (recall_cursor == null){
            return false;
        }
        if (recall_cursor.getCount() > 0 && recall_cursor.moveToFirst())
        {
            this.recall = new Recall();
            this.recall.loadFromDB(sqLiteDatabase, recall_cursor);
        }
        recall_cursor.close();
        return true;
    }

    /**
     * All POSSIBLE_ANSWERS rows for this id are removed before each option is saved, so options
     * dropped from the array disappear from the table.
     */
    protected void savePosibleAnswersToDB(MyDatabase sqLiteDatabase){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("POSSIBLE_ANSWERS",
                        "question_id" + "=" + id, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (possibleAnswers != null) {
                for (int i = 0; i < possibleAnswers.length; i++) {
                    this.possibleAnswers[i].saveToDB(sqLiteDatabase, id);
                }
            }
        }
    }

    /**
     * CONCEPT_Q rows for this id are cleared, then each concept saves itself under the question
     * id.
     */
    protected void saveConceptsToDB(MyDatabase sqLiteDatabase){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("CONCEPT_Q",
                        "question_id" + "=" + id, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (concepts != null) {
                for (Concept c : concepts) {
                    c.saveToDB(sqLiteDatabase, id);
                }
            }
        }
    }

    /**
     * The array is sized to the row count; each row is loaded and the cursor is advanced after it.
     * With no rows, possibleAnswers keeps its previous value, which is null on a freshly built
     * Question.
     */
    protected boolean loadPosibleAnswersFromDB(MyDatabase sqLiteDatabase){
        Cursor pos_answer_cursor = PossibleAnswer.getCursor(sqLiteDatabase, id);
        if (pos_answer_cursor == null){
            return false;
        }
        if (pos_answer_cursor.getCount() > 0 && pos_answer_cursor.moveToFirst()) {
            possibleAnswers = new PossibleAnswer[pos_answer_cursor.getCount()];
            for (int i = 0; i < possibleAnswers.length; i++){
                possibleAnswers[i] = new PossibleAnswer();
                possibleAnswers[i].loadFromDB(sqLiteDatabase, pos_answer_cursor);
                pos_answer_cursor.moveToNext();
            }
        }
        pos_answer_cursor.close();
        return true;
    }

    /**
     * A concept is added to the list before its fields are loaded. With no rows, concepts keeps
     * its previous value instead of being emptied.
     */
    protected boolean loadConceptsFromDB(MyDatabase sqLiteDatabase){
        Cursor cursor = Concept.getCursor(sqLiteDatabase, id);
        if (cursor == null){
            return false;
        }
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            concepts = new ArrayList<Concept>();
            for (int i = 0; i < cursor.getCount(); i++){
                Concept c = new Concept();
                concepts.add(c);
                c.loadFromDB(sqLiteDatabase, cursor);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return true;
    }

    /**
     * One delete clears both kinds of attachment, because both arrays share the ATTACHMENTS table;
     * the stored type is what separates them again on load.
     */
    protected void saveAttachmentsToDB(MyDatabase sqLiteDatabase){
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            try {
                sqLiteDatabase.delete("ATTACHMENTS",
                        "question_id" + "=" + id, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            if (attachments != null) {
                for (int i = 0; i < attachments.length; i++) {
                    this.attachments[i].saveToDB(sqLiteDatabase, id);
                }
            }
            if (more_info_attachments != null) {
                for (int i = 0; i < more_info_attachments.length; i++) {
                    this.more_info_attachments[i].saveToDB(sqLiteDatabase, id);
                }
            }
        }
    }
    
    /**
     * Rows are split by attachment type, and rows of any other type are dropped. For example, rows
     * typed QUESTION, MORE_INFO and QUESTION give attachments of length 2 and
     * more_info_attachments of length 1. With no rows, both fields keep their previous values.
     */
    protected boolean loadAttachmentsFromDB(MyDatabase sqLiteDatabase){
        Cursor att_cursor = Attachment.getCursor(sqLiteDatabase, id);
        if (att_cursor == null){
            return false;
        }
        if (att_cursor.getCount() > 0 && att_cursor.moveToFirst()) {
            ArrayList<Attachment> question_atts = new ArrayList<>();
            ArrayList<Attachment> more_info_atts = new ArrayList<>();
            for (int i = 0; i < att_cursor.getCount(); i++){
                Attachment att = new Attachment();
                att.loadFromDB(sqLiteDatabase, att_cursor);

                if (att.getAttachmentType() == Attachment.Type.QUESTION_ATTACHMENT){
                    question_atts.add(att);
                }else if (att.getAttachmentType() == Attachment.Type.MORE_INFO_ATTACHMENT){
                    more_info_atts.add(att);
                }

                att_cursor.moveToNext();
            }
            attachments = question_atts.toArray(new Attachment[question_atts.size()]);
            more_info_attachments = more_info_atts.toArray(new Attachment[more_info_atts.size()]);
        }
        att_cursor.close();

        return true;
    }
    
    @Override
    protected ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("body", body);
        cv.put("more_info", more_info);
        cv.put("explanation", explanation);
        cv.put("orderby", order);
        cv.put("snoozed", snoozed ? 1 : 0);
        cv.put("type", type);
        cv.put("topic_id", topic_id);
        cv.put("conceptBlockTagId", conceptBlockTagId);
        return cv;
    }

    @Override
    public int getId() {
        return id;
    }
    @Override
    public String getBody() {
        return body;
    }
    @Override
    public String getMoreInfo() {
        return more_info;
    }
    @Override
    public String getExplanation() { return explanation; }
    @Override
    public Recall getRecall() {
        return recall;
    }

    @Override
    public boolean isAnswered(){
        return getRecall() != null && getRecall().getScore() > 0;
    }

    @Override
    public Recall setScore(int assignId, int score, MyDatabase db, boolean isSynced){
        if (db != null) {
            updateRecall(db, assignId, score, isSynced);
        }else{
            try{
                db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
                updateRecall(db, assignId, score, isSynced);
            }catch (SQLiteException e)
            {
                e.printStackTrace();
            }finally {
                DBHelper.closeDatabase();
            }
        }

        if (recall != null && !recall.isSynced()) {
            ServerAPI.getInstance().postRecalls(new Recall[]{recall}, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    if (isOk) {
                        recall.markAsSynced();
                    }
                }
            });
        }
        return recall;
    }

    @Override
    public int getRightAnswerId() {
        if (possibleAnswers != null){
            for (PossibleAnswer possibleAnswer : possibleAnswers) {
                if (possibleAnswer.isCorrectAnswer()){
                    return possibleAnswer.getId();
                }
            }
        }
        return -1;
    }
    @Override
    public IAnswer getRightAnswer() {
        if (possibleAnswers != null){
            for (PossibleAnswer answer : possibleAnswers) {
                if (answer.isCorrectAnswer()){
                    return answer;
                }
            }
        }
        return null;
    }

    @Override
    public Answer getAnswer() {
        return answer;
    }
    @Override
    public IAnswer[] getPossibleAnswers() {
        return possibleAnswers;
    }

    @Override
    public Attachment[] getAttachments() {
        return attachments;
    }

    @Override
    public Attachment[] getMoreInfoAttachments() {
        return more_info_attachments;
    }

    @Override
    public QuestionType getQuestionType(){
        QuestionType type;
        try{
            type = QuestionType.valueOf(this.type);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            type = QuestionType.recall;
        }
        return type;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public int getRightAnswerIndex() {
        if (possibleAnswers != null){
            for (PossibleAnswer pa : possibleAnswers){
                if (pa.isCorrectAnswer()){
                    return pa.getInitialIndex();
                }
            }
        }
        return -1;
    }

    @Override
    public int getIndexOfAnswerId(int possible_answer_id) {
        if (possibleAnswers != null){
            for (PossibleAnswer pa : possibleAnswers){
                if (pa.getId() == possible_answer_id){
                    return pa.getInitialIndex();
                }
            }
        }
        return -1;
    }

    /**
     * Only memory changes here; updateSnoozeToDB must be called to store the flag.
     */
    public void snooze(){
        sJustSnoozedQuestionHash = id;
        this.snoozed = true;
    }

    @Override
    public boolean justSnoozed(){
        return sJustSnoozedQuestionHash == id;
    }

    @Override
    public boolean isSnoozed(){
        return snoozed;
    }

    /**
     * Unlike snooze(), this leaves the shared last-snoozed id alone, so justSnoozed is unaffected.
     */
    public void setSnoozed(){
        this.snoozed = true;
    }

    public int getTopicId() {
        return topic_id;
    }

    @Override
    public Topic getTopic() {
        // The lookup uses topic_id as stored, including -1 when no topic was given.
        return Topic.findTopicById(topic_id);
    }

    @Override
    public String toString() {
        String str = "Question id="+id+"\n";
        str +=  "body="+body;
        return str;
    }

    /**
     * For recall questions, more info counts as present only when it is non-empty, an answer
     * exists and its text differs from the answer body; for example, more_info "Paris" with answer
     * body "Paris" gives false. Other types need only non-empty more info.
     */
    public boolean isMoreInfoExists(){
        boolean showed = true;
        QuestionType type = getQuestionType();

        if (type == QuestionType.recall){
            if ((getMoreInfo() == null || getMoreInfo().length() == 0
                    || getAnswer() == null || getMoreInfo().equals(getAnswer().getBody()))){
                showed = false;
            }
        }else{
            if (getMoreInfo() == null || getMoreInfo().length() == 0){
                showed = false;
            }
        }

        return showed;
    }

    @Override
    public String htmlRepresentation(boolean withMore){
        if (body == null) {
            return null;
        }
        String result = "<b>Q:</b><br>" + body + "<br><br><b>A:</b><br>";
        if (withMore && !TextUtils.isEmpty(more_info)) {
            result += more_info;
        }else if (getQuestionType() == QuestionType.choice){
            if (possibleAnswers != null && possibleAnswers.length > 0) {
                for (PossibleAnswer pa : possibleAnswers) {
                    if (pa.isCorrectAnswer()) {
                        String paBody = pa.getBody();
                        if (paBody != null) {
                            result += paBody;
                        }
                    }
                }
                if (!TextUtils.isEmpty(explanation)) {
                    result += "<br><br><b>Answer Explanation</b><br>" + explanation;
                }
            }
        }else{
            Answer answer = getAnswer();
            if (answer != null) {
                String aBody = answer.getBody();
                if (!TextUtils.isEmpty(aBody)) {
                    result += aBody;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    /**
     * Fisher–Yates shuffle: for each i from the last slot down to 1, slot i swaps with a random
     * slot in 0..i. For length 3, i=2 draws from 0..2 and i=1 from 0..1. During UI testing, a
     * correct option that lands in slot 1 is then swapped into slot 0.
     */
    public void shufflePossibleAnswers(){
        if (possibleAnswers == null || possibleAnswers.length == 0){
            return;
        }
        for (int i = possibleAnswers.length - 1; i > 0; i--)
        {
            int index = (int) (Math.random() * (i + 1));
            PossibleAnswer answerAtIndex = possibleAnswers[index];
            possibleAnswers[index] = possibleAnswers[i];
            possibleAnswers[i] = answerAtIndex;
        }

        if (TheApp.isUITestingNow() && possibleAnswers.length > 1
                && possibleAnswers[1].isCorrectAnswer()){
            PossibleAnswer tmp = possibleAnswers[0];
            possibleAnswers[0] = possibleAnswers[1];
            possibleAnswers[1] = tmp;
        }
    }

    /**
     * The options are copied to a list, sorted by getInitialIndex ascending and written back into
     * the same array. Collections.sort is stable, so equal indexes keep their current relative
     * order.
     */
    public void orderPossibleAnswers(){
        if (possibleAnswers == null || possibleAnswers.length == 0){
            return;
        }

        ArrayList<PossibleAnswer> ps = new ArrayList<>();
        for (PossibleAnswer pa : possibleAnswers){
            ps.add(pa);
        }

        Collections.sort(ps, new Comparator<PossibleAnswer>() {
            @Override
            public int compare(PossibleAnswer lhs, PossibleAnswer rhs) {
                return compare(lhs.getInitialIndex(), rhs.getInitialIndex());
            }
            // Returns -1, 0 or 1 by direct comparison rather than subtraction.
            public int compare(int lhs, int rhs)
            {
                return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
            }
        });

        for (int i = 0; i < ps.size(); i++){
            possibleAnswers[i] = ps.get(i);
        }
    }

    @Override
    public void speak() {
        if (TTS.isON() && !isAnswered()){
            TTS.getInstance().stop().speak("Question: " + Html.fromHtml(getBody()));
            speakPossibleAnswers();
        }
    }

    @Override
    public void speakPossibleAnswers() {
        if (TTS.isON()
                && possibleAnswers != null && possibleAnswers.length != 0){
            for (int i = 0; i < possibleAnswers.length; i++){
                PossibleAnswer possibleAnswer = possibleAnswers[i];
                TTS.getInstance().speak("Answer " + ChoiceAnswerAdapter.getAnswerLetter(i) + ": " + Html.fromHtml(possibleAnswer.getBody()));
            }
        }
    }


    @Override
    public int getSelectedAnswerId() {
        return isAnswered() ? getRightAnswerId() : -1;
    }

    @Override
    public ArrayList<Concept> getConceptsArray(boolean sorted) {
        ArrayList<Concept> concepts = this.concepts;
        if (sorted && concepts != null){
            Collections.sort(concepts, new Comparator<Concept>() {
                @Override
                public int compare(Concept o1, Concept o2) {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            ? Integer.compare(o1.getOrder(), o2.getOrder())
                            : 0;
                }
            });
            concepts = this.concepts;
        }
        return concepts;
    }

    @Override
    public SparseArray<Concept> conceptsDict() {
        SparseArray<Concept> dict = new SparseArray<>();
        if (concepts != null){
            for (Concept c : concepts){
                dict.put(c.getTagId(), c);
            }
        }
        return dict;
    }

    /**
     * Merges by tag id: known concepts are updated and unknown ones are appended, and each gets
     * its array position as its order. Concepts absent from the JSON stay in the list. An entry
     * that fails to parse is logged and skipped, but it still uses up its position.
     */
    private void updateConceptsWithJSON(JSONArray json){
        if (json != null){
            SparseArray<Concept> stored = conceptsDict();

            if (json.length() > 0){
                for (int i = 0; i < json.length(); i++){
                    try {
                        JSONObject jsonItem = json.getJSONObject(i);

                        int tagId = jsonItem.getInt("id");
                        Concept c = stored.get(tagId);
                        if (c == null){
                            c = new Concept();
                            c.setTagId(tagId);
                            addToConcepts(c);
                        }
                        c.setOrder(i);
                        c.setBody(jsonItem.getString("body"));
                        c.setConceptBlockTagId(jsonItem.getInt("concept_block_tag_id"));

                    } catch (JSONException e) {e.printStackTrace();}
                }
            }
        }
    }

    /**
     * Creates the list on first use and ignores null, so the list exists after any call.
     */
    private void addToConcepts(Concept concept){
        if (concepts == null){
            concepts = new ArrayList<>();
        }
        if (concept != null) {
            concepts.add(concept);
        }
    }

}
