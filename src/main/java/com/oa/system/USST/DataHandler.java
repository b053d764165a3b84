/*
 * Stores the app's local state in one SQLite file through a private SQLiteOpenHelper, whose
 * onCreate builds all four tables the first time the file is opened. Callers construct a handler,
 * call open() before any query or write, and call close() when done. Each query hands back a
 * cursor that the caller tests with getCount() before reading a column.
 */
package com.oa.system.USST;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: the signed-in account, the server address of each school type
 * (1 college, 2 senior high), and the ids of the messages and group-chat messages already
 * notified. Owners build it in field initialisers, before they have a context, so the
 * constructor only keeps the context; open() creates the database. Returned cursors stand on
 * their first row.
 */
public class DataHandler {

    /**
     * onCreate runs only when this file does not exist yet, and onUpgrade runs no statements, so
     * the tables below are built only when the file is created.
     */
    private static final String DATABASE_NAME = "usst.db";
    private static final int DATABASE_VERSION = 1;

    Context context;
    DataBaseHelper dbhelper;
    /**
     * This field is null until open(), and every query and write method dereferences it, so a call
     * before open() throws NullPointerException.
     */
    SQLiteDatabase db;

    public DataHandler(Context context) {
        this.context = context;
    }

    private static class DataBaseHelper extends SQLiteOpenHelper {

        DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This table has no primary key, so each insertUserAccount adds a row: two inserts
            // give two rows, and returnUserAccount's cursor stands on the first.
            db.execSQL("CREATE TABLE useraccount (uid TEXT, uname TEXT, name TEXT, type TEXT, schooltype TEXT)");
            // The schooltype key lets insertIP replace a type's address instead of adding a second
            // row.
            db.execSQL("CREATE TABLE ipsettings (schooltype INTEGER PRIMARY KEY, ip TEXT)");
            // With id as the key, insertMessage of an id already stored throws
            // SQLiteConstraintException.
            db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, sender TEXT, content TEXT, date TEXT, status TEXT)");
            db.execSQL("CREATE TABLE groupmsg (id TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DataHandler open() {
        dbhelper = new DataBaseHelper(context);
        db = dbhelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbhelper.close();
    }

    /**
     * moveToFirst returns false on an empty result, and this ignores it, so callers check
     * getCount() before reading a column, as IPSettings.storedIP does.
     */
    private Cursor first(Cursor cursor) {
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor returnUserAccount() {
        return first(db.rawQuery("SELECT uid, uname, name, type, schooltype FROM useraccount", null));
    }

    public void insertUserAccount(String uid, String uname, String name, String type, String schooltype) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("uname", uname);
        values.put("name", name);
        values.put("type", type);
        values.put("schooltype", schooltype);
        db.insertOrThrow("useraccount", null, values);
    }

    public void deleteUserAccount() {
        db.delete("useraccount", null, null);
    }

    public Cursor returnSingleIP(int schooltype) {
        // The int is bound as text, and the column's INTEGER affinity turns '1' back into 1 before
        // comparing, so the stored row matches.
        return first(db.rawQuery("SELECT ip FROM ipsettings WHERE schooltype = ?",
                new String[]{String.valueOf(schooltype)}));
    }

    /** Stores (or replaces) the server address of a school type; IPSettings saves with it. */
    public void insertIP(int schooltype, String ip) {
        ContentValues values = new ContentValues();
        values.put("schooltype", schooltype);
        values.put("ip", ip);
        // replaceOrThrow deletes the row with the same schooltype before inserting: insertIP(1, a)
        // then insertIP(1, b) leaves one row holding b.
        db.replaceOrThrow("ipsettings", null, values);
    }

    public Cursor returnSingleMessage(int id) {
        return first(db.rawQuery("SELECT id FROM messages WHERE id = ?", new String[]{String.valueOf(id)}));
    }

    public void insertMessage(String id, String sender, String content, String date, String status) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("sender", sender);
        values.put("content", content);
        values.put("date", date);
        values.put("status", status);
        db.insertOrThrow("messages", null, values);
    }

    public void deleteMessages() {
        db.delete("messages", null, null);
    }

    public Cursor returnSingleGroupChatMsg(String id) {
        return first(db.rawQuery("SELECT id FROM groupmsg WHERE id = ?", new String[]{id}));
    }

    public void insertGroupMsg(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        db.insertOrThrow("groupmsg", null, values);
    }

    public void deleteGroupMsg() {
        db.delete("groupmsg", null, null);
    }
}
