/*
 * One answer option of a question, built from server JSON or from a POSSIBLE_ANSWERS row and
 * stored in that table under its question's id. The JSON constructor requires id, body and
 * is_answer; explanation is optional, and the position comes from the caller. Rows are read with
 * getCursor followed by loadFromDB for each row, and written with saveToDB, which adds question_id
 * to getContentValues.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;

import me.firecracker.common.Model.base.IAnswer;

import org.json.JSONException;
import org.json.JSONObject;

public class PossibleAnswer extends DBItem implements IAnswer{
    private static final String LOG_TAG = "PossibleAnswer";
	private int id;
	private String body, explanation;
	private int initial_index;
	private boolean is_answer;

    @Override
	public int getId()                  { return id; }
    @Override
	public String getBody()             { return body; }
    @Override
	public boolean isCorrectAnswer()    { return is_answer; }
    @Override
	public String getExplanation()      { return explanation; }
	public int  getInitialIndex()       { return initial_index; }


    public PossibleAnswer(){
    }

	/**
	 * A missing id, body or is_answer key makes the getter throw JSONException; a missing
	 * explanation leaves the field null.
	 */
	public PossibleAnswer(JSONObject json, int indx) throws JSONException, ParseException{
		if(json == null) throw new JSONException("json is null");
		
		id = json.getInt("id");
		body = json.getString("body");
		if(json.has("explanation"))
		    explanation = json.getString("explanation");
		initial_index = indx;
		is_answer = json.getBoolean("is_answer");

        Log.e(LOG_TAG,"PossibleAnswer Created id=" + id+" body="+body);

    }

	//**************** sql **************************
	
	public static Cursor getCursor(MyDatabase sqLiteDatabase, int question_id) {
		// Selects every answer of one question. The result is null when the wrapper is stale.
		return sqLiteDatabase.query("POSSIBLE_ANSWERS", 
				new String[]{"id", "question_id", "body", "explanation", "initial_index", "is_answer"}, 
				"question_id="+question_id, 
				null, null, null, null);
	}
	
	@Override
	protected void saveToDB(MyDatabase sqLiteDatabase, int question_id){
		ContentValues cv = getContentValues();
		cv.put("question_id", question_id);
		sqLiteDatabase.insert("POSSIBLE_ANSWERS", null, cv);
	}
	
	@Override
	protected boolean loadFromDB(MyDatabase sqLiteDatabase, Cursor cursor){
		//"id", "question_id", "body", "explanation", "initial_index", "is_answer"
		id = cursor.getInt(cursor.getColumnIndex("id"));
		body = cursor.getString(cursor.getColumnIndex("body"));
		explanation = cursor.getString(cursor.getColumnIndex("explanation"));
		initial_index = cursor.getInt(cursor.getColumnIndex("initial_index"));
		// Stored as 1 or 0 by getContentValues, so only 1 reads as correct.
		is_answer = cursor.getInt(cursor.getColumnIndex("is_answer"))==1;
		return true;
	}
	
	@Override
	public void deleteFromDB(MyDatabase sqLiteDatabase, int question_id){
		try{
			// Matching both id and question_id removes only this answer's row under that question.
			// An SQLiteException is printed rather than thrown, so callers don't see the failure.
			sqLiteDatabase.delete("POSSIBLE_ANSWERS", "id="+id+" AND question_id="+question_id, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected ContentValues getContentValues(){
		ContentValues cv = new ContentValues();
		// question_id is not included here; saveToDB adds it before inserting.
		cv.put("id", id);
		cv.put("body", body);
		cv.put("explanation", explanation);
		cv.put("initial_index", initial_index);
		cv.put("is_answer", is_answer? 1:0);
		return cv;
	}

    @Override
    public String toString() {
       // For example, "PossibleAnswer id=5 is_answer=true", then a line break, then "body=" and
       // the body on the next line.
       String str = "PossibleAnswer id=" + id + " is_answer="+is_answer+"\n";
        str += "body=\n"+body;
        return str;
    }
}
