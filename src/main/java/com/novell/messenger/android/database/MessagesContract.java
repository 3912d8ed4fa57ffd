package com.novell.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the messages table and the application that uses it
 */
public class MessagesContract {

    public static final class Messages implements BaseColumns {

        /**
         * The content URI for the top-level messages table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + "com.novell.messenger.android.database.provider" + "/"
                + "messages");


        /**
         * For the history join; "from_id" becomes "messages.from_id".
         */
        public static String qualifyColumn(String column) {

            return "messages." + column;
        }
    }
}
