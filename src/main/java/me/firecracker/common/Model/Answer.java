/*
 * Holds one answer to a question. It is built either from server JSON or from a database row, and
 * it is persisted in the ANSWERS table under its question id. Both construction paths pass the
 * body to analiseHtml, inherited from HTMLData. OnAnaliseFinished takes the processed body and
 * writes the row back through a newly opened writable database. getContentValues fills every
 * column except question_id, which saveToDB adds itself.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;

import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Answer extends HTMLData {
    private static final String LOG_TAG = "Answer";

    private int id;
    private int question_id;
    private String body;
    private String state;
    private int gen;


    private String generation;
    public Answer() {}

    /**
     * The JSON must contain id and body, or getInt/getString throws JSONException. When state, gen
     * or generation are absent they keep their defaults of null, 0 and null. question_id comes
     * from the caller because it is not read from the JSON.
     */
    public Answer(JSONObject json, int question_id) throws JSONException, ParseException {
        if(json == null) throw new JSONException("json is null");
        this.id = json.getInt("id");
        this.body = json.getString("body");
        this.question_id = question_id;
        analiseHtml(body);

        if(json.has("state")) this.state = json.getString("state");
        if(json.has("gen")) this.gen = json.getInt("gen");
        if(json.has("generation")) this.generation = json.getString("generation");

        Log.d(LOG_TAG, "Answer Created id=" + id + " body=" + body);
    }

    /**
     * Selects every answer row of one question. Because question_id is an int, it can be
     * concatenated into the selection without quoting.
     */
    public static Cursor getCursor(MyDatabase db, int question_id) {
        return db.query(
                "ANSWERS", new String[]{"id", "question_id", "body", "state", "gen","generation"},
                "question_id=" + question_id, null, null, null, null
        );
    }

    @Override
    protected void saveToDB(MyDatabase db, int question_id) {
        // Nothing is persisted while no user is logged in.
        if(ServerAPI.getInstance().getCurrentUser() == null) return;
        ContentValues cv = getContentValues();
        cv.put("question_id", question_id);
        // The update matches on question_id only, so it overwrites every existing row of that
        // question with this answer's values, id included. A new row is inserted only when no row
        // matched.
        if(db.update("ANSWERS", cv, "question_id=" + question_id, null) == 0)
            db.insert("ANSWERS",null,cv);
    }


    @Override
    protected boolean loadFromDB(MyDatabase db, Cursor c) {

        // Expects a cursor positioned on a row that includes the six columns selected by
        // getCursor.
        id = c.getInt(c.getColumnIndex("id"));
        body = c.getString(c.getColumnIndex("body"));
        state = c.getString(c.getColumnIndex("state"));
        gen = c.getInt(c.getColumnIndex("gen"));
        generation = c.getString(c.getColumnIndex("generation"));
        question_id = c.getInt(c.getColumnIndex("question_id"));

        analiseHtml(body);
        return true;
    }

    @Override
    public void deleteFromDB(MyDatabase db, int question_id) {
        try {
            // Unlike saveToDB, the delete matches both the answer id and the question id.
            db.delete("ANSWERS","id=" + id + " AND question_id=" + question_id,null);
        } catch (SQLiteException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id",id);

        cv.put("body",body);
        cv.put("state", state);
        cv.put("gen", gen);
        cv.put("generation", generation);
        return cv;

    }

    @Override
    public String getBody() {
        return  body;
    }

    @Override
    protected void OnAnaliseFinished(String body) {
        this.body = body;
        Log.e(LOG_TAG, "OnAnaliseFinished resultBody=" + body);
        MyDatabase db = null;
        try {
            db = DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
            saveToDB(db, question_id);

        } catch (SQLiteException e1) {
            e1.printStackTrace();
        } finally {
            DBHelper.closeDatabase();
        }
    }

    @Override
    public String toString() {
        String s = "Answer id=" + id + " state=" + state + " gen=" + gen + " generation=" + generation + "\n";
        s += "body=\n" + body;

        return s;
    }
}
