/*
 * Owns the app's SQLite schema. Nested interfaces name every table and column, CreateAll builds
 * the newest layout on first open, and onUpgrade adds columns and tables step by step to bring
 * older files up to DB_VERSION. One helper and one open SQLiteDatabase are created lazily and
 * shared. Callers reach them through getWritableDatabase, which wraps the shared handle in a
 * MyDatabase tagged with the current reset index; each such call is meant to be balanced by
 * closeDatabase. ResetAll wipes all data by dropping and recreating every table on the same
 * handle.
 */
package me.firecracker.common.Model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import me.firecracker.common.TheApp;

public class DBHelper extends SQLiteOpenHelper{
    private static final String LOG_TAG = "DBHelper";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and a lower stored
     * version triggers onUpgrade. Every schema change therefore needs a new number, a matching
     * step in onUpgrade and the same change in CreateAll.
     */
    private static final int DB_VERSION = 31;

    public static final String DB_NAME = "FIRECRACKER_DB";
    /**
     * Created by the first getWritableDatabase call and kept, along with its open database, for as
     * long as the process lives.
     */
    private static DBHelper mInstance;
    /**
     * The one handle that every MyDatabase wrapper shares; it is opened once and never reassigned
     * afterwards.
     */
    private static SQLiteDatabase mInstanceDB;
    /**
     * Counts getWritableDatabase calls that closeDatabase has not yet balanced.
     */
    private static int mRefCount = 0;

    // incremented on every ResetAll, so that wrappers of the previous database instance can be told apart
    protected static int mCurrentDBInstanceIndex = 0;

    /**
     * Column names for the users table. As in the other contracts, DB_ID is the local
     * autoincrement key and ID holds the server's id; the strings are the literal SQL names used
     * in queries.
     */
    public interface UserContract{
        public static final String TABLE_NAME = "USERS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String accessToken = "accessToken";
        public static final String refreshToken = "refreshToken";
        public static final String tokenType = "tokenType";
        public static final String login = "login";
        public static final String recallsCount = "recallsCount";
        public static final String dailyGoal = "dailyGoal";
        public static final String studyFocus = "studyFocus";
        public static final String firebaseToken = "firebaseToken";
        public static final String profiles = "profiles";
        public static final String preferences = "preferences";
        public static final String institution_id = "institution_id";
        public static final String createdAt = "createdAt";
    }

    /**
     * Assignment columns. Most of them were added by onUpgrade steps, so upgraded files hold those
     * columns at the end of the table rather than in CreateAll's order; code must look columns up
     * by name.
     */
    public interface AssignmentContract{
        public static final String TABLE_NAME = "ASSIGNMENTS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String kind = "kind";
        public static final String USER_ID = "user_id";
        public static final String questionsInfo = "questionsInfo";
        public static final String topic_id= "topic_id";
        public static final String daily_cv_question_count = "daily_cv_question_count";
        public static final String related_assignment_id = "related_assignment_id";
        public static final String origin = "origin";
        public static final String exam_session_id = "exam_session_id";
        public static final String c4_exam_id = "c4_exam_id";
        public static final String c4_exam_question_count = "c4_exam_question_count";
        public static final String subject = "subject";
        public static final String synced = "synced";
        public static final String startedAt = "startedAt";
        public static final String completedAt = "completedAt";
        public static final String rootTagId = "rootTagId";
        public static final String parentTagId = "parentTagId";
        public static final String lectureTagId = "lectureTagId";
        public static final String assignedForStart = "assignedForStart";
        public static final String assignedForEnd = "assignedForEnd";

    }

    public interface QuestionContract{
        public static final String TABLE_NAME = "QUESTIONS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String ASSIGN_ID = "assign_id";
        public static final String body = "body";
        public static final String more_info = "more_info";
        public static final String explanation = "explanation";
        /**
         * Stored as orderby because ORDER is an SQL keyword and cannot be used unquoted as a
         * column name.
         */
        public static final String order = "orderby";
        public static final String snoozed = "snoozed";
        public static final String topic_id = "topic_id";
        public static final String conceptBlockTagId = "conceptBlockTagId";
        public static final String type = "type";
    }

    public interface AnswerContract{
        public static final String TABLE_NAME = "ANSWERS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String body = "body";
        public static final String state = "state";
        public static final String gen = "gen";
        /**
         * gen is created as an integer column and generation as a TEXT column; they are two
         * separate columns.
         */
        public static final String generation = "generation";
    }

    public interface PossibleAnswerContract{
        public static final String TABLE_NAME = "POSSIBLE_ANSWERS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String body = "body";
        public static final String explanation = "explanation";
        public static final String initial_index = "initial_index";
        public static final String is_answer = "is_answer";
    }

    /**
     * Attachment's getCursor selects all ten of these names, so each one must exist as a column,
     * including the ones Attachment never writes.
     */
    public interface AttachmentContract{
        public static final String TABLE_NAME = "ATTACHMENTS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String state = "state";
        public static final String image_dimensions = "image_dimensions";
        public static final String extension = "extension";
        public static final String url = "url";
        public static final String file = "file";
        public static final String type = "type";
        public static final String caption = "caption";
        public static final String citation = "citation";
    }

    /**
     * Has no server id: rows are keyed by question_id, which is unique, so each question has at
     * most one recall row.
     */
    public interface RecallContract{
        public static final String TABLE_NAME = "RECALLS";
        public static final String DB_ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String score = "score";
        public static final String selected_possible_answer_id = "selected_possible_answer_id";
        public static final String synced = "synced";
        public static final String timestamp = "timestamp";
    }
    public interface TopicContract{
        public static final String TABLE_NAME = "TOPICS";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String product_id = "product_id";
        public static final String name = "name";
        public static final String path = "path";
        public static final String category = "category";
        public static final String subject = "subject";
        public static final String sub_subject = "sub_subject";
        public static final String state = "state";
    }
    /**
     * Rows are unique per concept id and question id; both fresh creation and the version-31
     * upgrade step create this table.
     */
    public interface ConceptQuestion{
        public static final String TABLE_NAME = "CONCEPT_Q";
        public static final String ID = "id";
        public static final String DB_ID = "_id";
        public static final String QUESTION_ID = "question_id";
        public static final String tagId = "tag_id";
        public static final String conceptBlockTagId = "concept_block_tag_id";
        public static final String order = "orderby";
        public static final String body = "body";
    }

    /**
     * Hands out the same shared writable handle, so it also raises the reference count and should
     * be paired with closeDatabase.
     */
    public static MyDatabase getReadableDatabase(Context context) {
        return getWritableDatabase(context);
    }
    /**
     * Synchronized so that concurrent first calls create exactly one helper and one handle. Only
     * the context from the first call is kept by the helper. Each call returns a new wrapper
     * around the shared handle, tagged with the reset index current at that moment.
     */
    public static synchronized MyDatabase getWritableDatabase(Context context){
        if (mInstance==null)
            mInstance = new DBHelper(context);
        if (mInstanceDB==null)
            mInstanceDB = mInstance.getWritableDatabase();
        mRefCount++;
        return new MyDatabase(mInstanceDB, mCurrentDBInstanceIndex);
    }
    public static synchronized void closeDatabase() {
        // Only lowers the count; the shared handle stays open.
        mRefCount--;
    }

    /**
     * Private, so the only instance is the one created inside getWritableDatabase.
     */
    private DBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        CreateAll(sqLiteDatabase);
    }

    public static void ResetAll(){
        // Drop and create run on the one shared handle, so existing wrappers still point at it but
        // carry the older index. If a SQLiteException is thrown partway, it is printed,
        // closeDatabase is skipped, and the tables dropped so far stay dropped.
        try {
            SQLiteDatabase db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext()).getDB();
            mCurrentDBInstanceIndex++;
            mInstance.DropAll(db);
            mInstance.CreateAll(db);
            // Balances the getWritableDatabase call at the top of this method.
            DBHelper.closeDatabase();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }
    /**
     * Uses plain DROP TABLE with no IF EXISTS, so every table must exist; a missing one makes the
     * statement throw, and the tables after it are not dropped. SQLite removes each table's
     * indexes together with it, so CreateAll can recreate them under the same names.
     */
    private void DropAll(SQLiteDatabase sqLiteDatabase){
        Log.i(LOG_TAG, "DropAll");
        sqLiteDatabase.execSQL("DROP TABLE "+ UserContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ AssignmentContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ QuestionContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ AnswerContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ RecallContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ PossibleAnswerContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ AttachmentContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ TopicContract.TABLE_NAME +"");
        sqLiteDatabase.execSQL("DROP TABLE "+ ConceptQuestion.TABLE_NAME +"");
    }

    /**
     * Builds the current schema. Each table gets an autoincrement _id plus a server id column, and
     * a unique index decides which rows count as the same record. Any column added here also needs
     * an ALTER step in onUpgrade and a DB_VERSION increase, or upgraded installs will lack it.
     */
    private void CreateAll(SQLiteDatabase sqLiteDatabase){
        Log.i(LOG_TAG, "CreateAll");
        // LONG is not one of SQLite's own type names; under SQLite's affinity rules it gets
        // NUMERIC affinity, so whole-number timestamps are still stored as integers.
        sqLiteDatabase.execSQL("create table "+ UserContract.TABLE_NAME +" ( "+ UserContract.DB_ID +" integer primary key autoincrement, "+ UserContract.ID+ " integer not null unique, "
                + UserContract.accessToken +" TEXT, " + UserContract.refreshToken +" TEXT, " + UserContract.tokenType +" TEXT, "+ UserContract.login +" TEXT, "
                + UserContract.recallsCount + " integer,"+ UserContract.dailyGoal + " integer,"+ UserContract.studyFocus + " TEXT,"+ UserContract.firebaseToken + " TEXT" + "," +
                UserContract.profiles + " TEXT" + "," +
                UserContract.preferences + " TEXT" + "," +
                UserContract.institution_id + " integer" +","+
                UserContract.createdAt + " LONG" +")");
        // id is already declared unique on the column; this also adds a unique index on it with a
        // fixed, predictable name.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ UserContract.TABLE_NAME +"_index_"+ UserContract.ID+" ON "+ UserContract.TABLE_NAME +" (" + UserContract.ID +")");


        sqLiteDatabase.execSQL("create table "+ AssignmentContract.TABLE_NAME +" ( "+ AssignmentContract.DB_ID +" integer primary key autoincrement, "+ AssignmentContract.ID+ " integer not null unique, "
                + AssignmentContract.USER_ID +" integer, " + AssignmentContract.kind+" TEXT, "+ AssignmentContract.questionsInfo+" TEXT, "
                + AssignmentContract.topic_id+" integer, "+ AssignmentContract.daily_cv_question_count+" integer, "+ AssignmentContract.related_assignment_id+" integer, " +
                AssignmentContract.origin + " TEXT, " +
                AssignmentContract.exam_session_id + " integer, " +
                AssignmentContract.c4_exam_id + " integer, " +
                AssignmentContract.c4_exam_question_count + " integer, " +
                AssignmentContract.subject + " TEXT, " +
                AssignmentContract.synced + " integer, " +
                AssignmentContract.startedAt + " LONG" + ", " +
                AssignmentContract.completedAt + " LONG" + ", " +
                AssignmentContract.rootTagId + " integer" + ", " +
                AssignmentContract.parentTagId + " integer" + ", " +
                AssignmentContract.lectureTagId + " integer" + ", " +
                AssignmentContract.assignedForStart + " LONG" + ", " +
                AssignmentContract.assignedForEnd + " LONG" +")");
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ AssignmentContract.TABLE_NAME +"_index_"+ AssignmentContract.ID+" ON "+ AssignmentContract.TABLE_NAME +" (" + AssignmentContract.ID +")");

        sqLiteDatabase.execSQL("create table "+ QuestionContract.TABLE_NAME +" ( "+ QuestionContract.DB_ID +" integer primary key autoincrement, "+ QuestionContract.ID+ " integer not null, "
                + QuestionContract.ASSIGN_ID +" integer, " + QuestionContract.body+" TEXT, "+ QuestionContract.more_info+" TEXT, "
                + QuestionContract.explanation +" TEXT, " + QuestionContract.order+" integer, " + QuestionContract.snoozed+" integer, "
                + QuestionContract.topic_id+" integer, " + QuestionContract.conceptBlockTagId+" integer, " + QuestionContract.type+" TEXT" +")");
        // Question ids are unique only within an assignment, so the same question can be stored
        // once under each assignment that contains it.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ QuestionContract.TABLE_NAME +"_index_"+ QuestionContract.ID+" ON "+ QuestionContract.TABLE_NAME +" (" + QuestionContract.ID +","+ QuestionContract.ASSIGN_ID +")");

        sqLiteDatabase.execSQL("create table "+ AnswerContract.TABLE_NAME +" ( "+ AnswerContract.DB_ID +" integer primary key autoincrement, "+ AnswerContract.ID+ " integer not null, "
                + AnswerContract.QUESTION_ID +" integer, " + AnswerContract.body+" TEXT, "+ AnswerContract.state+" TEXT, "
                + AnswerContract.gen +" integer, " + AnswerContract.generation+" TEXT" +")");
        // Answers, possible answers and attachments are each unique per id and owning question, so
        // the same id may appear again under a different question.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ AnswerContract.TABLE_NAME +"_index_"+ AnswerContract.ID+" ON "+ AnswerContract.TABLE_NAME +" (" + AnswerContract.ID +","+ AnswerContract.QUESTION_ID +")");

        sqLiteDatabase.execSQL("create table "+ PossibleAnswerContract.TABLE_NAME +" ( "+ PossibleAnswerContract.DB_ID +" integer primary key autoincrement, "+ PossibleAnswerContract.ID+ " integer not null, "
                + PossibleAnswerContract.QUESTION_ID +" integer, " + PossibleAnswerContract.body+" TEXT, "+ PossibleAnswerContract.explanation+" TEXT, "
                + PossibleAnswerContract.initial_index +" integer, " + PossibleAnswerContract.is_answer +" integer" +")");
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ PossibleAnswerContract.TABLE_NAME +"_index_"+ PossibleAnswerContract.ID+" ON "+ PossibleAnswerContract.TABLE_NAME +" (" + PossibleAnswerContract.ID +","+ PossibleAnswerContract.QUESTION_ID +")");

        sqLiteDatabase.execSQL("create table "+ AttachmentContract.TABLE_NAME +" ( "+ AttachmentContract.DB_ID +" integer primary key autoincrement, "+ AttachmentContract.ID+ " integer not null, "
                + AttachmentContract.QUESTION_ID +" integer, " + AttachmentContract.state+" TEXT, "+ AttachmentContract.image_dimensions+" TEXT, "
                + AttachmentContract.extension +" TEXT, " + AttachmentContract.url+" TEXT, " + AttachmentContract.type+" TEXT, " + AttachmentContract.caption+" TEXT, " + AttachmentContract.citation+" TEXT, " + AttachmentContract.file+" TEXT" +")");
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ AttachmentContract.TABLE_NAME +"_index_"+ AttachmentContract.ID+" ON "+ AttachmentContract.TABLE_NAME +" (" + AttachmentContract.ID +","+ AttachmentContract.QUESTION_ID +")");

        // question_id is unique both on the column and through the index, so a second recall for
        // the same question breaks the constraint instead of adding a row.
        sqLiteDatabase.execSQL("create table "+ RecallContract.TABLE_NAME +" ( "+ RecallContract.DB_ID +" integer primary key autoincrement, "+ RecallContract.QUESTION_ID+ " integer not null unique, "
                + RecallContract.score +" integer, " + RecallContract.selected_possible_answer_id+" integer, "+ RecallContract.synced+" integer, " + RecallContract.timestamp +" LONG"+")");
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ RecallContract.TABLE_NAME +"_index_id"+" ON "+ RecallContract.TABLE_NAME +" (" + RecallContract.QUESTION_ID +")");

        sqLiteDatabase.execSQL("create table "+ TopicContract.TABLE_NAME +" ( "+ TopicContract.DB_ID +" integer primary key autoincrement, "+ TopicContract.ID+ " integer not null, "
                + TopicContract.product_id +" integer, " + TopicContract.name+" TEXT, "+ TopicContract.path+" TEXT, " + TopicContract.category+" TEXT, " + TopicContract.subject+" TEXT, "
                + TopicContract.sub_subject +" TEXT, " + TopicContract.state+" TEXT" +")");
        // Topics are unique by server id alone, unlike the per-question tables above.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ TopicContract.TABLE_NAME +"_index_"+ TopicContract.ID+" ON "+ TopicContract.TABLE_NAME +" (" + TopicContract.ID +")");

        sqLiteDatabase.execSQL("create table "+ ConceptQuestion.TABLE_NAME +" ( "+ ConceptQuestion.DB_ID +" integer primary key autoincrement, "
                + ConceptQuestion.QUESTION_ID + " integer not null, " +ConceptQuestion.ID+ " integer not null, "
                + ConceptQuestion.tagId +" integer, " + ConceptQuestion.conceptBlockTagId+" integer, "+ ConceptQuestion.order+" integer, " + ConceptQuestion.body+" TEXT" +")");
        // Matches the table and index created by the 30-to-31 upgrade step, so fresh and upgraded
        // files end up with the same definition.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ ConceptQuestion.TABLE_NAME +"_index_"+ ConceptQuestion.ID+" ON "+ ConceptQuestion.TABLE_NAME +" (" + ConceptQuestion.ID +","+ ConceptQuestion.QUESTION_ID +")");


    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // i is the version stored in the file and i1 the target. A block runs when the upgrade
        // crosses its boundary: going from 20 to 31 skips the first six blocks and runs the eleven
        // from 21 upward. Every step assumes the tables it alters already exist.
        Log.i(LOG_TAG, "onUpgrade i=" + i +" i1=" + i1);
        // migrations run oldest first, so tables exist before later steps alter them
        if (i <=14 && i1 >= 15){
            // Existing question rows get null in the new column; later blocks follow the same
            // pattern for each added column.
            sqLiteDatabase.execSQL("ALTER TABLE "+ DBHelper.QuestionContract.TABLE_NAME +" ADD "+ DBHelper.QuestionContract.snoozed+" integer");
        }
        if (i <=15 && i1 >= 16){
            sqLiteDatabase.execSQL("ALTER TABLE "+ DBHelper.UserContract.TABLE_NAME +" ADD "+ DBHelper.UserContract.firebaseToken +" TEXT");
        }
        if (i <=16 && i1 >= 17){
            sqLiteDatabase.execSQL("ALTER TABLE "+ DBHelper.PossibleAnswerContract.TABLE_NAME +" ADD "+ DBHelper.PossibleAnswerContract.explanation+" TEXT");
        }
        if (i <=17 && i1 >= 18){
            // Two columns in two different tables change in this one step; both have to succeed
            // together for the file to match version 18.
            sqLiteDatabase.execSQL("ALTER TABLE "+ DBHelper.RecallContract.TABLE_NAME +" ADD "+ DBHelper.RecallContract.selected_possible_answer_id+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ DBHelper.PossibleAnswerContract.TABLE_NAME +" ADD "+ DBHelper.PossibleAnswerContract.initial_index+" integer");
        }
        if (i <=18 && i1 >= 19){
            // TOPICS is created here without product_id, and the 24 step adds it, so a file
            // upgraded across both ends up with the same columns as CreateAll.
            sqLiteDatabase.execSQL("create table "+ TopicContract.TABLE_NAME +" ( "+ TopicContract.DB_ID +" integer primary key autoincrement, "+ TopicContract.ID+ " integer not null, "
                    + TopicContract.name+" TEXT, "+ TopicContract.path+" TEXT, " + TopicContract.category+" TEXT, " + TopicContract.subject+" TEXT, "
                    + TopicContract.sub_subject +" TEXT, " + TopicContract.state+" TEXT" +")");
            sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ TopicContract.TABLE_NAME +"_index_"+ TopicContract.ID+" ON "+ TopicContract.TABLE_NAME +" (" + TopicContract.ID +")");

            // Existing assignments and questions get a null topic_id.
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.topic_id+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ QuestionContract.TABLE_NAME +" ADD "+ QuestionContract.topic_id+" integer");
        }
        if (i <=19 && i1 >= 20){
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.daily_cv_question_count+" integer");
        }
        if (i <=20 && i1 >= 21){
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.related_assignment_id+" integer");
        }
        if (i <=21 && i1 >= 22){
            // Old attachment rows get null caption and citation, which Attachment's loader reads
            // back as null and its JSON constructor also uses for absent values.
            sqLiteDatabase.execSQL("ALTER TABLE "+ AttachmentContract.TABLE_NAME +" ADD "+ AttachmentContract.caption+" TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AttachmentContract.TABLE_NAME +" ADD "+ AttachmentContract.citation+" TEXT");
        }
        if (i <=22 && i1 >= 23){
            // Adds origin, exam_session_id and subject together, so all three columns first exist
            // at version 23.
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.origin+" TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.exam_session_id+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.subject+" TEXT");
        }
        if (i <=23 && i1 >= 24){
            // Completes the TOPICS table created by the 19 step.
            sqLiteDatabase.execSQL("ALTER TABLE "+ TopicContract.TABLE_NAME +" ADD "+ TopicContract.product_id+" integer");
        }
        if (i <=24 && i1 >= 25){
            // Existing assignments get null for synced and for both timestamps.
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.synced+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.startedAt+" LONG");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.completedAt+" LONG");
        }
        if (i <=25 && i1 >= 26){
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.assignedForStart+" LONG");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.assignedForEnd+" LONG");
        }
        if (i <=26 && i1 >= 27){
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.c4_exam_id+" integer");
        }
        if (i <=27 && i1 >= 28){
            // These three user columns are appended after firebaseToken, so CreateAll's column
            // order differs from an upgraded file here as well.
            sqLiteDatabase.execSQL("ALTER TABLE "+ UserContract.TABLE_NAME +" ADD "+ UserContract.preferences+" TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE "+ UserContract.TABLE_NAME +" ADD "+ UserContract.institution_id+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ UserContract.TABLE_NAME +" ADD "+ UserContract.profiles+" TEXT");
        }
        if (i <=28 && i1 >= 29){
            // Adds the three tag id columns, which stay null on existing assignments.
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.rootTagId+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.parentTagId+" integer");
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.lectureTagId+" integer");
        }
        if (i <=29 && i1 >= 30){
            sqLiteDatabase.execSQL("ALTER TABLE "+ AssignmentContract.TABLE_NAME +" ADD "+ AssignmentContract.c4_exam_question_count+" integer");
        }
        if (i <=30 && i1 >= 31){
            // Same definition as in CreateAll, written out twice so that both paths reach the same
            // schema.
            sqLiteDatabase.execSQL("create table "+ ConceptQuestion.TABLE_NAME +" ( "+ ConceptQuestion.DB_ID +" integer primary key autoincrement, "
                    + ConceptQuestion.QUESTION_ID + " integer not null, " +ConceptQuestion.ID+ " integer not null, "
                    + ConceptQuestion.tagId +" integer, " + ConceptQuestion.conceptBlockTagId+" integer, "+ ConceptQuestion.order+" integer, " + ConceptQuestion.body+" TEXT" +")");
            sqLiteDatabase.execSQL("CREATE UNIQUE INDEX "+ ConceptQuestion.TABLE_NAME +"_index_"+ ConceptQuestion.ID+" ON "+ ConceptQuestion.TABLE_NAME +" (" + ConceptQuestion.ID +","+ ConceptQuestion.QUESTION_ID +")");
            // Existing questions get a null conceptBlockTagId.
            sqLiteDatabase.execSQL("ALTER TABLE "+ QuestionContract.TABLE_NAME +" ADD "+ QuestionContract.conceptBlockTagId+" integer");
        }
    }
}
