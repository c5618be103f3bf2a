/*
 * Stores numbered parameters as rows of ID, NAME and VALUE in an SQLite table named parameters,
 * through the fpDatabase helper. The constructor creates the table when it is missing. Other
 * methods read one row by ID, insert or update a row depending on whether that ID already exists,
 * and delete one row or all rows. SQLite matches table and column names case-insensitively, so
 * "PARAMETERS", "id" and "name" refer to the same table and columns as the CREATE statement.
 */
package com.dallevan.decom.fp.models;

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

        // The check runs on every construction, so the table is created the first time any
        // ParameterData is built.
        if (!this.doesTableExist("parameters")) {
            Log.e(LOG_TAG, "'Parameters' table doesn't exist.");
            createTable(this.getReadableDatabase());
        }

    }

    /**
     * A failure to create the table is logged and swallowed, so construction still succeeds and
     * later queries hit the missing-table error instead.
     */
    private void createTable(SQLiteDatabase db) {

        try {

            String[] SQL_CREATE_TABLES = new String[]{
                "CREATE TABLE parameters ("
                + "ID INTEGER primary key, "
                + "NAME CHAR(100) not null, "
                + "VALUE TEXT null"
                + ");"
            };

            for (String statement : SQL_CREATE_TABLES) {
                db.execSQL(statement);
            }

        }
        catch (SQLException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    public Parameter getParameter(Integer parameter) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {

            // A missing row gives a null result, which save treats as the signal to insert.
            cursor = db.rawQuery("SELECT * FROM parameters WHERE id = '" + parameter + "'", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                Parameter p = new Parameter();

                // Reading columns by position relies on SELECT * returning them in CREATE order:
                // ID 0, NAME 1, VALUE 2.
                p.setId(cursor.getInt(0));
                p.setName(cursor.getString(1));
                p.setValue(cursor.getString(2));

                db.close();
                cursor.close();

                return p;

            }
            else {
                return null;
            }

        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns the insert result when the ID is new and null after an update. Because ID is an
     * INTEGER PRIMARY KEY, and therefore the rowid, inserting parameter 7 returns 7; SQLite's
     * insert returns -1 when the insert fails.
     */
    public Long save(Parameter parameter) {

        // Save the specified parameter

        ContentValues cv = new ContentValues();
        cv.put("id",parameter.getId());
        cv.put("name",parameter.getName());
        cv.put("value",parameter.getValue());

        // This lookup must run before the database handle below is opened, because getParameter
        // closes the connection when it finds a row.
        Parameter existingParameter = this.getParameter(parameter.getId());

        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null) {
            if (existingParameter == null) {
                Long id = db.insert("PARAMETERS", null, cv);
                db.close();
                return id;
            }
            else {
                // Updates the row whose ID matches and rewrites all three columns from cv.
                db.update("PARAMETERS", cv, "id=" + parameter.getId(), null);
                db.close();
            }
        }

        return null;

    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PARAMETERS", null, null);
        db.close();
    }

    public void deleteByKey(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The key is bound as text; the integer affinity of the ID column makes a numeric key such
        // as "5" match row 5.
        db.delete("PARAMETERS", "id=?", new String[]{key + ""});
        db.close();
    }

}
