/*
 * Holds one row of the "track" table: a row id, a timestamp and a latitude and longitude. getData
 * reads a row from a cursor and setValues builds the values to write. Column indexes are looked up
 * once by an empty query and kept in static fields that every instance shares.
 */
package de.lantefen.anchorwatch;

import android.content.ContentValues;
import android.database.Cursor;

public class TableTrack extends DBTable {
    long _id = 0;
    long when = 0;
    double lat = 0, lon = 0;
    private static boolean cols_initialized = false;
    private static int col_when, col_lat, col_lon, col_id;

    public TableTrack() {
        if (!cols_initialized) {
            // The selection "0" matches no rows, so the cursor only supplies the column layout.
            Cursor cursor = db.query(getTableName(),null,"0",null,null,null,null);
            col_id = cursor.getColumnIndex("_id");
            col_when = cursor.getColumnIndex("postime");
            col_lat = cursor.getColumnIndex("lat");
            col_lon = cursor.getColumnIndex("lon");
            cols_initialized = true;
            cursor.close();
        }
    }

    @Override
    public String toString() {
        return "TableTrack{" +
                "_id=" + _id +
                ", _id=" + _id +
                ", when=" + when +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }

    /**
     * The cursor must already be positioned on a row of this table; the "postime" column goes into
     * when.
     */
    public void getData(Cursor cursor) {
        when = cursor.getLong(col_when);
        lat = cursor.getDouble(col_lat);
        lon = cursor.getDouble(col_lon);
        _id = cursor.getLong(col_id);
    }

    @Override
    protected ContentValues setValues() {
        ContentValues values = new ContentValues();
        // _id is not put, so the written values hold only the time and position.
        values.put("postime", when);
        values.put("lat", lat);
        values.put("lon", lon);
        return values;
    }


    @Override
    protected String getTableName() {
        return "track";
    }
}
