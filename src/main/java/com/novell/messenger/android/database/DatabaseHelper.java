package com.novell.messenger.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the messenger tables. Column names are the ones the contracts, the cursor readers
 * (Contact, Conversation, Message) and MessengerDataProvider's history join use. Rows of
 * accounts, contacts, conversations, messages and userStatus carry the account_id that the
 * provider filters on; settings is a key/value store.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "messenger.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " user_name TEXT, password TEXT, host TEXT, port INTEGER, user_dn TEXT, flag INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " dn TEXT COLLATE NOCASE, display_name TEXT, presence INTEGER DEFAULT 0, status TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " guid TEXT DEFAULT '', type INTEGER DEFAULT 0, active INTEGER DEFAULT 1, visible INTEGER DEFAULT 1,"
                + " timestamp INTEGER, context_convId INTEGER DEFAULT -1, typing_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE participants (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id INTEGER,"
                + " contact_id INTEGER, active INTEGER DEFAULT 1, pending INTEGER DEFAULT 0,"
                + " UNIQUE (conversation_id, contact_id))");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " conversation_id INTEGER, from_id INTEGER, message_text TEXT, timestamp INTEGER, type INTEGER,"
                + " unread INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE userStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                + " code INTEGER, text TEXT, message TEXT)");
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
    }

    /**
     * Version 1 is the only schema so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
