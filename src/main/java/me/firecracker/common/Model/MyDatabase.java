/*
 * Wraps an SQLiteDatabase together with the DBHelper instance index that was current when the
 * wrapper was created. Each operation runs only while that index still equals
 * DBHelper.mCurrentDBInstanceIndex. Once the index has changed, getDB and query return null and
 * update, delete and insert return 0, so a stale wrapper changes nothing.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDatabase{
	private SQLiteDatabase mDb;		
	private int mCurrentDBInstanceIndex;
		
	public MyDatabase(SQLiteDatabase db,int currentDBInstanceIndex) {
		mDb=db;
		mCurrentDBInstanceIndex = currentDBInstanceIndex;
	}
	
	public SQLiteDatabase getDB(){
		return (mCurrentDBInstanceIndex== DBHelper.mCurrentDBInstanceIndex ? mDb:null);
	}

	public void beginTransaction() {
	}

	public void setTransactionSuccessful() {
		
	}

	public void endTransaction() {
		
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return (mCurrentDBInstanceIndex== DBHelper.mCurrentDBInstanceIndex ? 
				mDb.update(table, values, whereClause, whereArgs) : 0);
	}

	public int delete(String table, String whereClause, String[] whereArgs){
		return (mCurrentDBInstanceIndex== DBHelper.mCurrentDBInstanceIndex ? 
				mDb.delete(table, whereClause, whereArgs): 0);
		
	}
	
	/**
	 * A stale wrapper returns 0 here, not SQLiteDatabase's -1 error value.
	 */
	public long insert(String table, String nullColumnHack,	ContentValues values){
		return (mCurrentDBInstanceIndex== DBHelper.mCurrentDBInstanceIndex ? 
				mDb.insert(table, nullColumnHack, values): 0);
		
	}

	/**
	 * Callers must handle a null cursor when the wrapper is stale.
	 */
	public Cursor query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		return (mCurrentDBInstanceIndex== DBHelper.mCurrentDBInstanceIndex ? 
				mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy): null);
	}
	
}
