/*
 * Abstract base for model objects stored in SQLite: each subclass reads itself from a cursor row,
 * saves and deletes itself under a parent id, and supplies its column values.
 */
package me.firecracker.common.Model;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class DBItem {
    protected abstract boolean loadFromDB(MyDatabase database, Cursor cursor);

    protected abstract void saveToDB(MyDatabase database, int parentId);

    public abstract void deleteFromDB(MyDatabase database, int parentId);


    protected abstract ContentValues getContentValues();
}
