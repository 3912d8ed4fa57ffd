/*
 * Stand-in for the messenger client library: a chat message, received (with the server's time) or
 * made by Conference.createMessage and sent with send.
 */
package com.novell.messenger;

import java.util.Date;

public class Message {
    private final MessengerSession session;
    private final Conference conference;
    private final String senderDn;
    private String text;
    private final Date date;
    private int result;

    public Message(MessengerSession session, Conference conference, Contact sender, String text) {
        this(session, conference, sender, text, new Date());
    }

    Message(MessengerSession session, Conference conference, Contact sender, String text, Date date) {
        this.session = session;
        this.conference = conference;
        this.senderDn = sender != null ? sender.getDn() : null;
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public String getSenderDn() {
        return senderDn;
    }

    public Date getDate() {
        return date;
    }

    /** Sends the text to the conference; the flags (1, plain text) are not used here. */
    public int send(String text, int flags) {
        this.text = text;
        result = MessengerSession.rc(session.call("send", "id", conference.getId(), "text", text));
        return result;
    }

    public int getResult() {
        return result;
    }
}
