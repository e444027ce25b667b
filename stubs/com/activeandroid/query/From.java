/*
 * Stand-in for ActiveAndroid's From: where, order and limit of a Select or Delete, run on SQLite.
 */
package com.activeandroid.query;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] whereArgs;
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        whereArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            whereArgs[i] = args[i] instanceof Boolean ? ((Boolean) args[i] ? "1" : "0") : String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    /** Rows of a Select; a Delete deletes them and gives null. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        if (delete) {
            // A Delete passes only the where clause and its arguments here, so any orderBy or
            // limit is dropped, unlike ActiveAndroid, which puts them into the SQL it runs.
            database.delete(Model.tableName(type), where, whereArgs);
            return null;
        }
        return Model.load(type, database.query(Model.tableName(type), null, where, whereArgs, null, null, orderBy, limit));
    }

    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), Model.tableName(type), where, whereArgs);
    }
}
