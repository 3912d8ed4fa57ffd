/*
 * Connects a ConversationLoader to a ConversationsListener: LoaderManager asks it to create the
 * loader, and each finished load is handed to the listener. The interface is implemented raw, so
 * onLoadFinished casts the untyped data back to a conversation list.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.novell.messenger.android.database.Conversation;

import java.util.Collections;
import java.util.List;

public class ConversationLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    private final Context context;
    private final ConversationsListener listener;

    public ConversationLoaderCallbacks(Context context, ConversationsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void deliverConversations(Loader<List<Conversation>> loader, List<Conversation> data) {
        listener.onConversationsLoaded(data);
    }

    @Override
    public Loader<List<Conversation>> onCreateLoader(int id, Bundle args) {
        return new ConversationLoader(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverConversations(loader, (List<Conversation>) data);

    }
    @SuppressWarnings("unchecked")
    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the listener receives an immutable empty list, so it stops showing data from
        // the discarded loader.
        listener.onConversationsLoaded(Collections.<Conversation> emptyList());
    }

}
