/*
 * Opens the app's single SQLite file and, on first creation, builds every table listed in
 * DatabaseTables.TABLES; getInstance keeps one shared adapter per application context, and
 * getDBAdapter hands that adapter to QueryDatabase without needing a context.
 */
package com.app.scc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter extends SQLiteOpenHelper implements DatabaseTables {

    private static DBAdapter dbAdapter;
    private final Context context;

    private DBAdapter(Context context) {
        super(context, "scc.db", null, 1);
        this.context = context;
    }

    /** null before the first getInstance. */
    public static DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** A new application context (each test's host application) gets its own adapter. */
    public static synchronized DBAdapter getInstance(Context context) {
        // Application contexts are compared by identity, so repeated calls from any Activity of
        // one process reuse the same adapter.
        Context appContext = context.getApplicationContext();
        if (dbAdapter == null || dbAdapter.context != appContext) {
            dbAdapter = new DBAdapter(appContext);
        }
        return dbAdapter;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Example: the Company entry yields a table with the six bookkeeping columns followed by
        // the untyped CompanyId and CompanyName.
        for (String[] table : TABLES) {
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_sync INTEGER DEFAULT 1,"
                    + " is_sync2 INTEGER DEFAULT 1, sync_date_millis INTEGER, IsNew INTEGER DEFAULT 0,"
                    + " IsDeleted INTEGER DEFAULT 0, " + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
