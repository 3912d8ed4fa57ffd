package com.novell.messenger.android;

import com.novell.messenger.android.database.Message;

/**
 * An interface for observing messages
 *
 */
public interface MessageObserver {

    /**
     * Receives each changed message along with the caller's heartbeat flag.
     */
    public void onMessageChanged(Message message, boolean isHeartbeating);
}
