/*
 * Wraps one SQLite database behind static methods backed by a lazily created singleton. init must
 * run before any execute method, because each one dereferences instance. Cursors returned by the
 * select methods must be closed by the caller.
 */
package com.ixbeza.birthdayCalendar.Free.databaseManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    public static final String BIRTHDAYS = "birthdays";
    public static final String EVENT_NOTES = "event_notes";

    private static DatabaseManager instance = null;

    private SQLiteDatabase database = null;

    private DatabaseManager() {};

    /**
     * Later calls are ignored once an instance exists, so passing a different name then has no
     * effect.
     */
    public static void init(String nameToCreateDB) {
        if (instance == null) {
            instance = new DatabaseManager();
            instance.database = SQLiteDatabase.openOrCreateDatabase(nameToCreateDB, null);
            instance.createTables();
        }
    }

    /**
     * Passes no bound arguments, so every value must already be in the query string.
     */
    public static Cursor executeSelect(String query) {
        return instance.database.rawQuery(query, null);
    }

    public static Cursor executeRawQuery(String query, String[] selectionArgs) {
        return instance.database.rawQuery(query, selectionArgs);
    }

    public static void executeUpdate(String query) {
        instance.database.execSQL(query);
    }

    public static void executeInsert(String table, ContentValues values) {
        instance.database.insert(table, null ,values);
    }

    public static void executeDelete(String table, String whereClause) {
        instance.database.delete(table, whereClause ,null);
    }

    private void createTables() {
        Cursor cursor = executeSelect("SELECT name FROM sqlite_master WHERE type = \"table\"");
        // Counts the tables in sqlite_master. Any count other than 3 (android_metadata plus the
        // two app tables) drops and recreates all three, which erases stored rows. For example, a
        // new empty file gives 0 and triggers creation.
        if (3 != cursor.getCount()) {
            database.execSQL("DROP TABLE IF EXISTS android_metadata; ");
            database.execSQL("CREATE TABLE android_metadata (locale TEXT); ");
            database.execSQL("INSERT INTO android_metadata VALUES('de_DE');");
            database.execSQL("DROP TABLE IF EXISTS " + BIRTHDAYS + "; ");
            database.execSQL("CREATE TABLE " + BIRTHDAYS + " (contact_id VARCHAR PRIMARY KEY NOT NULL UNIQUE, contact_name VARCHAR NOT NULL, contact_birthday VARCHAR NOT NULL, contact_image_url VARCHAR, is_intern INTEGER, contact_birthday_to_count VARCHAR NOT NULL)");
            database.execSQL("DROP TABLE IF EXISTS " + EVENT_NOTES + "; ");
            database.execSQL("CREATE TABLE " + EVENT_NOTES + " (contact_id VARCHAR PRIMARY KEY NOT NULL UNIQUE, event_note VARCHAR)");
        }
        // Closed only after the check and any rebuild have finished.
        cursor.close();
    }
}
