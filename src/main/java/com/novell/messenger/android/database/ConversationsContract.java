package com.novell.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the conversations table and the application that uses it
 */
public class ConversationsContract {

    public static final class Conversations implements BaseColumns {

        /**
         * The content URI for the top-level conversations table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + "com.novell.messenger.android.database.provider" + "/"
                + "conversations");


        /**
         * For the history join; "_id" becomes "conversations._id".
         */
        public static String qualifyColumn( String column ) {

            return "conversations." + column;
        }
    }
}
