/*
 * Stores named parameters (id, name, value) in a SQLite table called "parameters", using the
 * database handles of the fpDatabase base class. The constructor creates the table when the base
 * class reports it missing, so the other methods can assume it exists. save calls getParameter
 * first and uses its result to choose between an insert and an update. Table names are written in
 * two casings, which SQLite accepts because identifiers are case-insensitive. Each method opens
 * its own handle and closes it before returning, except getParameter when no row is found.
 */
package com.dallevan.decom.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dallevan.decom.fp.util.fpDatabase;

public class ParameterData extends fpDatabase {

    private String LOG_TAG = "ParameterData";

    public ParameterData(Context context) {
        super(context);
        // Ensure that the database and tables are available
        if (!doesTableExist("parameters")) {
            Log.e(LOG_TAG, "'Parameters' table doesn't exist.");
            // Missing tables are only logged and created here, so the check runs each time a
            // ParameterData is constructed.
            createTable(this.getReadableDatabase());
        }
    }

    /**
     *  Creates the parameters table
     * @param db
     */
    private void createTable (SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE parameters (ID INTEGER primary key, " +
                    "NAME CHAR(100) not null, " +
                    "VALUE TEXT null" + ");");
        } catch (SQLException sqlEx) {
            Log.e(LOG_TAG, sqlEx.getMessage());
        }
    }

    public Parameter getParameter(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM parameters WHERE id = '" + id + "'";
            cursor = db.rawQuery(sql, null);
            // An empty result means the id is not stored yet; save depends on this null to choose
            // an insert.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Parameter parameter = new Parameter();
                // Columns are read by position 0, 1 and 2, matching the ID, NAME, VALUE order of
                // the CREATE TABLE statement.
                parameter.setId(cursor.getInt(0));
                parameter.setName(cursor.getString(1));
                parameter.setValue(cursor.getString(2));
                db.close();
                cursor.close();
                return parameter;
            } else {
                // parameter does not exist yet.
                return null;
            }
        } catch (SQLiteException sqlEx) {
            Log.e(LOG_TAG, sqlEx.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the parameter, or updates it if a row with its id already exists
     * @param parameter parameter object
     * @return id    the row id from the insert (-1 on error), null if an existing row was updated
     */
    public Long save(Parameter parameter) {
        ContentValues values = new ContentValues();
        values.put("id", parameter.getId());
        values.put("name", parameter.getName());
        values.put("value", parameter.getValue());

        // This lookup runs before this method opens its own handle; getParameter closes its handle
        // when it finds a row.
        Parameter lookupParameter = getParameter(parameter.getId());

        SQLiteDatabase db = this.getReadableDatabase();
        Long id = null;
        if (db != null) {
            if (lookupParameter == null) {
                // insert returns the new rowid, or -1 on error. Because ID is an INTEGER primary
                // key, the rowid equals the supplied id, or is a value SQLite assigns when the id
                // is null.
                id = db.insert("PARAMETERS", null, values);
                db.close();
            } else {
                // The update path leaves id null, which is how callers tell an update from an
                // insert.
                db.update("PARAMETERS", values, "id=" + parameter.getId(), null);
                db.close();
            }
        }
        return id;

    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PARAMETERS", null, null);
        db.close();
    }

    public void deleteByKey(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The key is passed as a bound argument, so it is not spliced into the SQL text.
        db.delete("PARAMETERS", "id=?",
                new String[] { "" + key });
        db.close();
    }

}
