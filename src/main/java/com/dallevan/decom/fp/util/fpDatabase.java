/*
 * Provides the app's SQLite database by copying a prefilled file from the assets into the app's
 * databases directory the first time the helper is built. The database is afterwards opened
 * read-only. Because the schema and data come from that file, onCreate and onUpgrade do nothing
 * and the version stays at 1. The existence check, doesTableExist and openDataBase all share the
 * fpDataBase field, which close() releases together with the helper's own connection.
 */
package com.dallevan.decom.fp.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Database helper class, it have the info about where the database file is store, the version. and is pre-copied since we are using the
 * prefilled data base
 * feature.
 */
public class fpDatabase extends SQLiteOpenHelper {

    private static String DB_NAME = "fp.db3";
    private static String DB_NAME_PATH = "/databases/" + DB_NAME;

    private final Context fpContext;

    private SQLiteDatabase fpDataBase;

    /**
     * constructor
     *
     * @param context
     */
    public fpDatabase(Context context) {
        // The copy runs right here in the constructor, so the file exists before any caller opens
        // it. IOExceptions are logged, while a failed copy escapes as an Error.
        super(context, DB_NAME, null, 1);
        fpContext = context;
        try {
            createDataBase();
        } catch (IOException io) {
            logException(io);
        }
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    public void createDataBase() throws IOException {

        boolean dbExist = checkDataBase();

        if (!dbExist) {
            // Opening through the helper first creates the databases directory and an empty file,
            // which the copy then overwrites; closing releases that file before it is written.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
            } catch (IOException io) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * function to check if the table name is on the database
     *
     * @param tableName
     * @return true or false depending on the table name if it is in the db or no.
     */
    public boolean doesTableExist(String tableName) {

        // Reuses the shared connection while it is open; otherwise it opens one through the
        // helper.
        if (fpDataBase == null || !fpDataBase.isOpen()) {
            fpDataBase = getReadableDatabase();
        }
        // A writable connection is closed and replaced by whatever the next getReadableDatabase
        // call returns.
        if (!fpDataBase.isReadOnly()) {
            fpDataBase.close();
            fpDataBase = getReadableDatabase();
        }

        // sqlite_master lists every table, so one or more matching rows means the table exists; a
        // null name is queried as the text "null".
        Cursor cursor = fpDataBase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(tableName)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // This is the same path that copyDataBase and openDataBase use: the databases folder
            // next to the app's files directory.
            String myPath = fpContext.getFilesDir().getParent() + DB_NAME_PATH;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
        }
        // openDatabase throws when the file is missing or unreadable, which leaves checkDB null,
        // so a true result means the file opened.
        return checkDB != null;
    }

    private void copyDataBase() throws IOException {

        InputStream myInput = fpContext.getAssets().open(DB_NAME);
        String myPath = fpContext.getFilesDir().getParent() + DB_NAME_PATH;
        OutputStream myOutput = new FileOutputStream(myPath);
        // Copies in 1 KB chunks until read reports no more bytes.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * function to open the db
     *
     * @throws SQLException to avoid open the wrong path of database
     */
    public void openDataBase() throws SQLException {

        String myPath = fpContext.getFilesDir().getParent() + DB_NAME_PATH;
        fpDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {
        if (fpDataBase != null)
            fpDataBase.close();
        super.close();
    }


    public static void logException(final Exception exception) {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        pw.flush();

        // Logs the full stack trace as a single error entry.
        Log.e("Exception:", sw.toString());
    }


}
