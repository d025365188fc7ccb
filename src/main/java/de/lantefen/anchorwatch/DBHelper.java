/*
 * Opens the SQLite database that holds a track table of timestamped latitude and longitude rows,
 * shared through one lazily created helper. Both getDB and getInstance build that helper from
 * App.getContext(), so the App object must already exist. onCreate creates the table and a unique
 * index on postime, so two rows with the same timestamp cannot be stored.
 */
package de.lantefen.anchorwatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "ancorwatch.db";
    static final int DATABASE_VERSION = 1;
    static final String TABLE_TRACK = "track";
    static final String COL_ID = BaseColumns._ID;
    static final String COL_POSTIME = "postime";
    static final String COL_LAT = "lat";
    static final String COL_LON = "lon";
    private static DBHelper sInstance;

    private Context thisContext;

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.thisContext = context;
    }
    /**
     * Synchronized, so concurrent first calls here create only one helper.
     */
    public static synchronized DBHelper getInstance(Context context){
        if (sInstance==null) sInstance = new DBHelper(App.getContext());
        return sInstance;
    }
    /**
     * Returns a writable database from the shared helper, creating the helper first if needed.
     */
    public static SQLiteDatabase getDB(){
        if (sInstance==null) sInstance = new DBHelper(App.getContext());
        return sInstance.getWritableDatabase();
    }
    @Override
    public synchronized void close(){
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has an autoincrement id, postime as an integer, and lat and lon as real
        // columns.
        String createTableSQL = "create table if not exists " + TABLE_TRACK +
                " (" + COL_ID + " integer primary key autoincrement, " +
                COL_POSTIME + " integer, " +
                COL_LAT + " real, " +
                COL_LON + " real" +
                ")";
        db.execSQL(createTableSQL);

        String createIndexSQL = "create unique index ix_track on " + TABLE_TRACK +
                "(" + COL_POSTIME + ")";
        db.execSQL(createIndexSQL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create tables again
        onCreate(db);
    }
}
