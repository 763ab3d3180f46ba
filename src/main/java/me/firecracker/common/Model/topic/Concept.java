/*
 * Holds one concept with its id, tag id, position, parent block tag id and HTML body, filled
 * either from a JSON API item or from a row of the CONCEPT_Q table, and written back to that table
 * under a question id. getCursor selects the columns that loadFromDB reads, so the two must stay
 * in step. saveToDB deletes any row with the same question and concept id before inserting, and
 * does nothing without a current user from ServerAPI.
 */
package me.firecracker.common.Model.topic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.Spanned;

import me.firecracker.common.Model.DBItem;
import me.firecracker.common.Model.MyDatabase;
import me.firecracker.common.Network.ServerAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Concept extends DBItem {

    private static final String LOG_TAG = "Concept";

    private int id;
    private int tagId;
    private int order;
    private int conceptBlockTagId;
    private String body;

    /**
     * Ids default to -1 until set from JSON or the database.
     */
    public Concept() {
        this(-1, -1);
    }

    public Concept(int id) {
        this(id, -1);
    }

    public Concept(int id, int conceptBlockTagId) {
        this.id = id;
        this.conceptBlockTagId = conceptBlockTagId;
    }

    /**
     * The id arrives as a string and is parsed, so a non-numeric id throws NumberFormatException
     * rather than JSONException. The body is read from meta.taggable.data.attributes.body;
     * conceptBlockTagId is left unchanged.
     */
    public void updateWithJSON(JSONObject data) throws JSONException {
        this.id = Integer.parseInt(data.getString("id"));
        JSONObject attributes = data.getJSONObject("attributes");
        this.order = attributes.getInt("position");
        this.tagId = attributes.getInt("taggable-id");

        JSONObject meta = data.getJSONObject("meta");
        JSONObject taggable = meta.getJSONObject("taggable");
        taggable = taggable.getJSONObject("data");
        taggable = taggable.getJSONObject("attributes");
        this.body = taggable.getString("body");
    }

    /**
     * Puts a line break before each list item and a star after its tag; e.g. "<li>a" becomes
     * "<br><li>*a".
     */
    private String addNeededSpaces(String str) {
        str = str.replace("<li>", "<br><li>*");
        return str;
    }

    public int getId() {
        return this.id;
    }

    public int getTagId() {
        return this.tagId;
    }

    /**
     * Position and order are the same field, set from the JSON position attribute or the orderby
     * column.
     */
    public int getPosition() {
        return this.order;
    }

    public int getOrder() {
        return this.order;
    }

    public Spanned getBody() {
        return Html.fromHtml(this.body);
    }

    public String getBodyOrig() {
        return this.body;
    }

    public Spanned getBodyAsText() {
        return Html.fromHtml(addNeededSpaces(this.body));
    }

    public String getBodyOrigAsText() {
        return addNeededSpaces(this.body);
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setConceptBlockTagId(int tagId) {
        this.conceptBlockTagId = tagId;
    }

    /**
     * Delete-then-insert keeps one row per question and concept id; the delete runs even when no
     * such row exists.
     */
    @Override
    public void saveToDB(MyDatabase db, int question_id) {
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            this.deleteFromDB(db, question_id);

            ContentValues cv = this.getContentValues();
            cv.put("question_id", question_id);

            db.insert("CONCEPT_Q", null, cv);
        }
    }

    /**
     * Expects a cursor positioned on a row with the columns selected by getCursor; it always
     * reports success.
     */
    @Override
    public boolean loadFromDB(MyDatabase db, Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.tagId = cursor.getInt(cursor.getColumnIndex("tag_id"));
        this.conceptBlockTagId = cursor.getInt(cursor.getColumnIndex("concept_block_tag_id"));
        this.body = cursor.getString(cursor.getColumnIndex("body"));
        this.order = cursor.getInt(cursor.getColumnIndex("orderby"));

        return true;
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("tag_id", this.tagId);
        cv.put("concept_block_tag_id", this.conceptBlockTagId);
        cv.put("body", this.body);
        cv.put("orderby", this.order);
        return cv;
    }

    /**
     * SQLite errors are printed and swallowed, so a failed delete does not stop the following
     * insert in saveToDB.
     */
    @Override
    public void deleteFromDB(MyDatabase db, int question_id) {
        try {
            db.delete("CONCEPT_Q", "question_id=" + question_id + " AND id=" + this.id, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns rows of this table for one question; the caller owns the cursor and must close it.
     */
    public static Cursor getCursor(MyDatabase db, int question_id) {
        Cursor cursor = db.query("CONCEPT_Q", new String[]{"id", "tag_id",
                "concept_block_tag_id", "body", "orderby", "orderby"},
                "question_id=" + question_id, null, null, null, null);
        return cursor;
    }
}
