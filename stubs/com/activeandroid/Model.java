/*
 * Stand-in for ActiveAndroid's Model: a row of the table named by @Table, one column per @Column
 * field (String as TEXT; Date as milliseconds and boolean as INTEGER) and an "Id" key.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private Long id;

    public final void save() {
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).name();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (id == null) {
            id = database.insertOrThrow(table, null, values);
        } else {
            database.update(table, values, "Id = ?", new String[] {String.valueOf(id)});
        }
    }

    public static String tableName(Class<? extends Model> type) {
        String table = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", ").append(field.getAnnotation(Column.class).name())
                    .append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        // This stub creates the table on demand, so each table lookup also runs CREATE TABLE IF
        // NOT EXISTS; ActiveAndroid itself creates its tables when its database is set up at
        // initialization.
        ActiveAndroid.getDatabase().execSQL(sql.append(")").toString());
        return table;
    }

    public static <T extends Model> List<T> load(Class<? extends Model> type, Cursor cursor) {
        List<T> models = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> fieldType = field.getType();
                    if (cursor.isNull(index)) {
                        if (!fieldType.isPrimitive()) field.set(model, null);
                    } else if (fieldType == String.class) {
                        field.set(model, cursor.getString(index));
                    } else if (fieldType == Date.class) {
                        field.set(model, new Date(cursor.getLong(index)));
                    } else {
                        // This stub reads every non-null column that is neither String nor Date
                        // back as a boolean, with nonzero as true. ActiveAndroid instead reads
                        // numeric fields such as int or long by their own type.
                        field.set(model, cursor.getLong(index) != 0);
                    }
                }
                @SuppressWarnings("unchecked")
                T typed = (T) model;
                models.add(typed);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
