/*
 * Stand-in for the messenger client library: a chat session (1:1 or group). It is local (no id)
 * until the first addUser creates it on the server; participants include the own user.
 */
package com.novell.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Conference {
    private final MessengerSession session;
    private volatile String id;
    private volatile List<Contact> participants;
    private volatile List<Contact> invitees = Collections.emptyList();
    private volatile boolean closed;

    Conference(MessengerSession session, Contact self) {
        this.session = session;
        this.participants = Collections.singletonList(self);
    }

    /** Takes the values of a conference frame from the server. */
    @SuppressWarnings("unchecked")
    void update(Map<String, Object> m) {
        id = (String) m.get("id");
        participants = contacts((List<Map<String, Object>>) m.get("participants"));
        invitees = contacts((List<Map<String, Object>>) m.get("invitees"));
    }

    private List<Contact> contacts(List<Map<String, Object>> list) {
        List<Contact> result = new ArrayList<Contact>();
        for (Map<String, Object> m : list) {
            result.add(session.contact(m));
        }
        return result;
    }

    void setClosed() {
        closed = true;
    }

    public String getId() {
        return id;
    }

    /**
     * Creates the conference on the server with its first call. A first user added to a conference
     * that has only its creator becomes a 1:1 partner, who joins with the first message; later users
     * (and then that partner too) are invited.
     */
    public int addUser(String dn) {
        Map<String, Object> reply = session.call("addUser", "id", id, "dn", dn);
        int rc = MessengerSession.rc(reply);
        if (rc == 0) {
            session.updateConference(this, reply);
        }
        return rc;
    }

    public int getParticipantCount() {
        return participants.size();
    }

    public Contact getParticipant(int i) {
        return participants.get(i);
    }

    public int getInviteeCount() {
        return invitees.size();
    }

    public Contact getInvitee(int i) {
        return invitees.get(i);
    }

    public int getPendingCount() {
        return invitees.size();
    }

    public boolean isOpen() {
        return id != null && !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLocal() {
        return id == null;
    }

    /** Accepts the invitation; joining again is a no-op. */
    public int join() {
        Map<String, Object> reply = session.call("join", "id", id);
        int rc = MessengerSession.rc(reply);
        if (rc == 0) {
            session.updateConference(this, reply);
        }
        return rc;
    }

    public int leave() {
        int rc = MessengerSession.rc(session.call("leave", "id", id));
        closed = true;
        return rc;
    }

    /** Declines an invitation, or ends the conference for everyone when a participant closes it. */
    public int close() {
        int rc = MessengerSession.rc(session.call("close", "id", id));
        closed = true;
        return rc;
    }

    public Message createMessage() {
        return new Message(session, this, session.self(), null);
    }

    /** The typing indicator: the other participants get typing started / stopped. */
    public int setFlagged(boolean typing) {
        return MessengerSession.rc(session.call("typing", "id", id, "on", typing));
    }
}
