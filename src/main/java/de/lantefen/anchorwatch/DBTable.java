package de.lantefen.anchorwatch;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table classes: a row is written from setValues() into getTableName() of the shared
 * database. A row that breaks a constraint is not written, and insert() returns -1.
 */
public abstract class DBTable {
    SQLiteDatabase db = DBHelper.getDB();

    protected abstract ContentValues setValues();

    protected abstract String getTableName();

    public long insert() {
        return db.insert(getTableName(), null, setValues());
    }
}
