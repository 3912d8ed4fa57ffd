/*
 * Logs a second user in over the client library when constructed, and then serves as that
 * session's listener, so the session's callbacks arrive on this object. The callbacks the tests
 * care about append a string of the form event:senderDn:text to a synchronized list, and other
 * threads poll that list through got. The remaining callbacks return 0 and record nothing. The
 * conference field is shared by send and by the invite and message callbacks: once any of them has
 * set it, later sends go into that same conversation instead of creating a new one.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;

import com.novell.messenger.Account;
import com.novell.messenger.Alert;
import com.novell.messenger.Conference;
import com.novell.messenger.ConferenceMember;
import com.novell.messenger.ConferenceStatus;
import com.novell.messenger.Contact;
import com.novell.messenger.Message;
import com.novell.messenger.MessengerListener;
import com.novell.messenger.MessengerSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A second user at the stand-in server, on the client library directly, that records the events
 * it gets as "event:senderDn:text". Log the app in first, so the server's certificate is trusted.
 */
public class OtherUser implements MessengerListener {
    /**
     * The session lives as long as this object, and login is given this object as its listener.
     */
    public final MessengerSession session = new MessengerSession();
    /**
     * Wrapped in a synchronized list so that appends made from callbacks and reads made through
     * got can happen on different threads.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because callbacks write it and send reads it; it stays null until the first send,
     * invite or incoming message.
     */
    public volatile Conference conference;

    public OtherUser(String user, String password, int port) throws Exception {
        // Secure mode is set before login is called, so it applies to this connection.
        session.setSecure(true);
        // The constructor fails unless login returns 0; an empty string is passed as the fourth
        // argument.
        assertEquals(0, session.login(this, user, password, "", "127.0.0.1", port));
    }

    /** Opens a conversation with the user and sends the text into it. */
    public Conference send(String dn, String text) {
        // The dn is only added when send creates the conference itself; if a callback has already
        // stored one, the text goes there whatever dn is passed.
        if (conference == null) {
            conference = session.getOrCreateConference();
            conference.addUser(dn);
        }
        conference.createMessage().send(text, 0);
        return conference;
    }

    /**
     * Matches the whole recorded string exactly, e.g. "status:cn=alice,ou=users,o=example:1/" for
     * mode 1 with empty status text.
     */
    public boolean got(String event) {
        return events.contains(event);
    }

    private int record(String event, Contact contact, String text) {
        // A null contact or text becomes an empty field, so a disconnect is recorded as
        // "disconnect::".
        events.add(event + ":" + (contact == null ? "" : contact.getDn()) + ":" + (text == null ? "" : text));
        return 0;
    }

    /**
     * Each recording callback returns record's 0, the same value the silent ones return.
     */
    public int onDisconnect() { return record("disconnect", null, null); }
    public int onProgress(int percentComplete) { return 0; }
    public int onSessionUpdate(Account account) { return 0; }
    /**
     * Mode and status text are joined with a slash, so mode 5 with an empty status is recorded as
     * "5/".
     */
    public int onStatusChange(Contact contact, int mode, String status) { return record("status", contact, mode + "/" + status); }
    public int onMessageAck(Contact contact, Conference conversation, int seq, Message message) { return 0; }
    public int onConferenceAck(Contact contact, Conference conversation, ConferenceStatus status) { return 0; }
    public int onConferenceEvent(Contact contact, Conference conversation, ConferenceMember member, String eventCode, String source) { return 0; }
    public int onConferenceMemberChange(Contact contact, Conference conversation, ConferenceMember member, Contact client) { return 0; }
    public int onConferenceDetail(Contact contact, Conference conversation, Contact eventContact, int reason) { return 0; }
    public int onConferenceError(Contact contact, Conference conversation, String error) { return 0; }
    public int onBroadcast(Contact sender, Message message) { return record("broadcast", sender, message.getText()); }
    public int onAutoReply(Contact sender, Message reply, Conference conversation) { return record("autoreply", sender, reply.getText()); }
    public int onNotification(Contact sender, Alert toastMessage) { return 0; }
    public void onConferenceInviteNotify(Contact contact, Conference conference) { record("invitenotify", contact, null); }
    public int onBumped() { return record("bumped", null, null); }
    public int onConferenceJoin2(Contact contact, Conference conference) { return record("join", contact, null); }
    public int onSystemBroadcast(Contact sender, Message message) { return 0; }
    public void onConferenceInvite(Contact contact, Message invitation, Conference conference) {
        // Keeps the conference it was invited to, so a later send answers inside it.
        this.conference = conference;
        record("invite", contact, null);
    }
    public int onMessage2(Contact sender, Message message, Conference conversation) {
        // Each incoming message replaces the stored conference, so send replies in the
        // conversation the latest message came from.
        conference = conversation;
        return record("message", sender, message.getText());
    }
    public int onConferenceLeave(Contact contact, Conference conference) { return record("leave", contact, null); }
    public int onConferenceReject(Contact contact, Conference conference) { return record("reject", contact, null); }
    public int onConferenceClosed(Contact contact, Conference conference) { return record("closed", contact, null); }
    /**
     * Typing started and stopped share the event name "typing" and differ only in the text field,
     * "on" or "off".
     */
    public int onTypingStarted(Contact contact, Conference conference) { return record("typing", contact, "on"); }
    public int onTypingStopped(Contact contact, Conference conference) { return record("typing", contact, "off"); }
    public int onUndeliverable(Contact contact, Conference conversation) { return record("undeliverable", contact, null); }
}
