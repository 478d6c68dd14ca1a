package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local database, lanravo.db. No code stores rows in it yet, so it has no tables; its
 * job is to be wiped when another user signs in.
 */
public class LanravoDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;

    private static LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so that two threads calling it at once cannot each build a helper.
     */
    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so that the static instance never holds an Activity.
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Clears the database only if its file exists, so a missing one is not created first.
     */
    public void clearDBOnExists() {
        if (mContext.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }

    /**
     * Deletes the database file; the next use creates it empty.
     */
    public synchronized void clearDB() {
        // The helper is closed first so that no open connection is left on the file being deleted.
        close();
        mContext.deleteDatabase(DATABASE_NAME);
    }
}
