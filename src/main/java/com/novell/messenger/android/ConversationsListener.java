/*
 * Callback through which loaded conversation lists reach their consumer, including an empty list
 * when the loader is reset.
 */
package com.novell.messenger.android;

import com.novell.messenger.android.database.Conversation;

import java.util.List;

public interface ConversationsListener {
    public void onConversationsLoaded(List<Conversation> conversations);
}
