/*
 * Keeps one SQLiteOpenHelper for the "fmandroid" database for the whole process. The constructor
 * opens the database once, and every persistence class reads and writes through that same handle
 * via getInstance(). The first getInstance call must supply a Context; later calls may pass null.
 * Any change of DATABASE_VERSION makes onUpgrade drop all eight tables and recreate them empty, so
 * stored malls, visits and versions are lost.
 */
package com.velnolio.fastmall.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * Raising this number makes existing installs run onUpgrade, which erases all stored data.
     */
    public static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "fmandroid";
    private static DatabaseManager databaseManager;
    // Base de datos
    private SQLiteDatabase database;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The handle opened here is the one the persistence classes write through, including
        // MainActivity's transactions.
        database = getReadableDatabase();
    }

    public static DatabaseManager getInstance() {
        return getInstance(null);
    }

    /**
     * Not synchronized; the context is used only when the instance is first created and ignored
     * afterwards, so the first caller must pass a real one, as MainActivity.onCreate does.
     */
    public static DatabaseManager getInstance(Context context) {
        if (databaseManager == null)
            databaseManager = new DatabaseManager(context);
        return databaseManager;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE floors (id INTEGER, level INTEGER, map TEXT,mall_id INTEGER);");
            sqLiteDatabase.execSQL("CREATE TABLE mall_visits (id INTEGER, _id INTEGER, visits INTEGER);");
            // The text columns here hold values that MallPersistent encrypts before writing.
            sqLiteDatabase.execSQL("CREATE TABLE malls (_id INTEGER PRIMARY KEY,name TEXT, description TEXT,address TEXT,lat TEXT,lng TEXT, hour TEXT, zip TEXT, hasMap INTEGER);");
            sqLiteDatabase.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY, coord_x INTEGER, coord_y INTEGER, floor_id INTEGER,lat TEXT, lng TEXT, point_id INTEGER, point_name TEXT, point_type INTEGER, store_description TEXT, store_id INTEGER, store_logo TEXT, store_name TEXT, store_phone TEXT);");
            sqLiteDatabase.execSQL("CREATE TABLE versions (object TEXT, version TEXT);");
            sqLiteDatabase.execSQL("CREATE TABLE point_x_point ( pa_id INTEGER, pb_id INTEGER, type INTEGER, mall_id INTEGER);");
            sqLiteDatabase.execSQL("CREATE TABLE npd (id INTEGER PRIMARY KEY,value NUMERIC)");
            sqLiteDatabase.execSQL("CREATE TABLE bhp (id INTEGER PRIMARY KEY,value NUMERIC)");
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS floors");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mall_visits");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS malls");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS versions");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS point_x_point");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS npd");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS bhp");
            onCreate(sqLiteDatabase);
        } catch (Exception ex) {
            Log.d(this.getClass().getName(), ex.getMessage());
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Passes no selection arguments, so callers put their values straight into the SQL text.
     */
    public SmartCursor rawQuery(String rawQuery) {
        return new SmartCursor(database.rawQuery(rawQuery, null));
    }

    public SQLiteStatement compileStatement(String query) {
        return database.compileStatement(query);
    }

    /**
     * Closes the shared database handle when the instance is finalized, after the superclass
     * finalizer has run.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable ex) {
            Logger.getLogger(DatabaseManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        database.close();
    }
}
