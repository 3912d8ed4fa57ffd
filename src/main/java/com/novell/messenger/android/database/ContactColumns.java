package com.novell.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the participants table and the application that uses it
 */
public final class ContactColumns {

    public static final class Participants implements BaseColumns {

        /**
         * The content URI for the top-level participants table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + "com.novell.messenger.android.database.provider" + "/"
                + "participants");

        /**
         * For the history join; "contact_id" becomes "participants.contact_id".
         */
        public static String qualifyColumn(String column) {

            return "participants." + column;
        }
    }
}
