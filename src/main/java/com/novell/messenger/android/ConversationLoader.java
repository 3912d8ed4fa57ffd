/*
 * Loads all conversations from the app database on a background thread for a LoaderManager.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessengerDatabase;

import java.util.List;

public class ConversationLoader extends AsyncTaskLoader<List<Conversation>> {

    public ConversationLoader(Context context) {
        super(context);
    }

    @Override
    public List<Conversation> loadInBackground() {
        return loadConversations();
    }

    /**
     * Can also be called directly, in which case the query runs on the caller's thread.
     */
    public List<Conversation> loadConversations() {
        Context context = getContext();
        
        MessengerDatabase database = MessengerDatabase.getInstance(context);
        
        return database.getConversations();
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh query on every start, because no earlier result is kept to deliver.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any load that is still running.
        cancelLoad();
    }
    
}
