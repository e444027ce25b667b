/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves:
 * a small working replacement over Android's SQLite with the members this SDK calls.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase database;

    private ActiveAndroid() {}

    /** Opens the app's database once; a context of another app (data directory) opens that one's instead. */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            if (database.getPath().equals(context.getDatabasePath(DATABASE_NAME).getPath())) return;
            database.close();
        }
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
