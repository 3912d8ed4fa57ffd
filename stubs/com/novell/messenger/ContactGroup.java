/*
 * Stand-in for the messenger client library: a contact-list folder (the root folder has contacts and
 * one level of named sub-folders). Changes go to the server, which keeps the list.
 */
package com.novell.messenger;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {
    private final MessengerSession session;
    private final String name;
    private boolean enabled;
    final List<Contact> contacts = new ArrayList<Contact>();
    final List<ContactGroup> groups = new ArrayList<ContactGroup>();

    ContactGroup(MessengerSession session, String name, boolean enabled) {
        this.session = session;
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public synchronized int getContactCount() {
        return contacts.size();
    }

    public synchronized Contact getContact(int i) {
        return contacts.get(i);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public ContactGroup getGroup(int i) {
        return groups.get(i);
    }

    /** The folder's expanded state, kept on the server. */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        session.call("expand", "folder", name, "on", enabled);
    }

    /** 0, or 53543 already in the list, 53544 not allowed, 53545 limit reached. */
    public int addMember(Contact contact) {
        int rc = MessengerSession.rc(session.call("addContact", "folder", name, "dn", contact.getDn()));
        if (rc == 0) {
            synchronized (this) {
                contacts.add(contact);
            }
        }
        return rc;
    }

    public int removeMember(Contact contact) {
        int rc = MessengerSession.rc(session.call("removeContact", "folder", name, "dn", contact.getDn()));
        if (rc == 0) {
            synchronized (this) {
                contacts.remove(contact);
            }
        }
        return rc;
    }
}
