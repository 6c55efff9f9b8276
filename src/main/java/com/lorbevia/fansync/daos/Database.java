/*
 * Opens the app's single SQLite database file and creates the fan and favorite tables from the
 * schema strings their DAO classes supply. One helper instance is kept in a static field, so every
 * caller of getInstance shares it and the context that was passed first. Raising the version
 * number wipes both tables and recreates them empty.
 */
package com.lorbevia.fansync.daos;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {

    public static final String LOG_TAG = Database.class.getSimpleName();
    private static final int VERSION = 35;
    private static final String NAME = "fansync.db";
    protected static SQLiteDatabase database;
    private static Database SINGLETON;

    public static Database getInstance(Context context) {
        Log.d(LOG_TAG, "getInstance:");

        // Created on the first call; later calls return the same helper and ignore the context
        // they pass.
        if(SINGLETON == null) {
            Log.d(LOG_TAG, "getInstance: new Database");
            SINGLETON = new Database(context, NAME, null, VERSION,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase database) {
                            // Corruption is only logged; this handler does nothing else.
                            Log.i(LOG_TAG, "onCorruption");
                        }
                    });
        }

        return SINGLETON;
    }

    public Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler handler) {
        super(context, name, factory, version, handler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate:");
        // A failed statement is printed and swallowed, so onCreate returns normally even if a
        // table was not made.
        try {
            db.execSQL(FanDAO.FanTable.getCreateStatement());
            db.execSQL(FavDAO.FavTable.getCreateStatement());
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade:");
        // An upgrade keeps no rows: both tables are dropped and then rebuilt by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + FanDAO.FanTable.NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FavDAO.FavTable.NAME);
        onCreate(db);
    }

    protected void open() throws SQLException {
        Log.d(LOG_TAG, "open:-------------________________________________________________________");
        database = getWritableDatabase();
    }
}
