package com.novell.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the contacts table and the application that uses it
 */
public final class ContactsContract {

    public static final class Contacts implements BaseColumns {

        /**
         * The content URI for the top-level contacts table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + "com.novell.messenger.android.database.provider" + "/"
                + "contacts");

        /**
         * Prefixes the table name for the history join, so "_id" becomes "contacts._id".
         */
        public static String qualifyColumn(String column) {

			return "contacts." + column;
		}
    }
}
