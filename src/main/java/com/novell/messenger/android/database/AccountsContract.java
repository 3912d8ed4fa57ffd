package com.novell.messenger.android.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the account table and the application that uses it
 */
public final class AccountsContract {

    /**
     * _ID comes from BaseColumns. CONTENT_URI matches the provider's "accounts" path, and inserted
     * rows get their id appended to it.
     */
    public static final class Accounts implements BaseColumns {

        /**
         * The content URI for the top-level accounts table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + "com.novell.messenger.android.database.provider" + "/"
                + "accounts");

    }
}
