package com.novell.messenger.android;

import com.novell.messenger.android.database.Message;

/**
 * An interface for observing messages
 *
 */
public interface MessageObserver {

    /**
     * Receives each long-pressed message along with whether it is outgoing.
     */
    public void onMessageLongClick(Message message, boolean outgoing);
}
