/*
 * Stand-in for the messenger client library: the session's event callbacks. MessengerSession raises
 * them one at a time on a thread of its own, never on the socket reader thread.
 */
package com.novell.messenger;

public interface MessengerListener {
    int onDisconnect();

    int onProgress(int percentComplete);

    int onSessionUpdate(Account account);

    int onStatusChange(Contact contact, int mode, String status);

    int onMessageAck(Contact contact, Conference conversation, int seq, Message message);

    int onConferenceAck(Contact contact, Conference conversation, ConferenceStatus status);

    int onConferenceEvent(Contact contact, Conference conversation, ConferenceMember member, String eventCode, String source);

    int onConferenceMemberChange(Contact contact, Conference conversation, ConferenceMember member, Contact client);

    int onConferenceDetail(Contact contact, Conference conversation, Contact eventContact, int reason);

    int onConferenceError(Contact contact, Conference conversation, String error);

    int onBroadcast(Contact sender, Message message);

    int onAutoReply(Contact sender, Message reply, Conference conversation);

    int onNotification(Contact sender, Alert toastMessage);

    void onConferenceInviteNotify(Contact contact, Conference conference);

    int onBumped();

    int onConferenceJoin2(Contact contact, Conference conference);

    int onSystemBroadcast(Contact sender, Message message);

    void onConferenceInvite(Contact contact, Message invitation, Conference conference);

    int onMessage2(Contact sender, Message message, Conference conversation);

    int onConferenceLeave(Contact contact, Conference conference);

    int onConferenceReject(Contact contact, Conference conference);

    int onConferenceClosed(Contact contact, Conference conference);

    int onTypingStarted(Contact contact, Conference conference);

    int onTypingStopped(Contact contact, Conference conference);

    int onUndeliverable(Contact contact, Conference conversation);
}
