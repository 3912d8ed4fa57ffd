/*
 * Holds one conversation read from a cursor (id, guid, active and visible flags, type code,
 * timestamp, context conversation id). It also carries data the caller attaches afterwards: the
 * last message, its contacts and an unread count. The flags and the type are kept as raw ints and
 * interpreted by isActive, isVisible and isGroup.
 */
package com.novell.messenger.android.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	private int id;
	private String guid;
	private int active;
	private int visible;
	private int type;
	private long timestamp;
	private Message lastMessage;
	/**
	 * Stays null until the first addContact call, so getContacts returns null for a conversation
	 * to which no contacts were added.
	 */
	private List<Contact> contacts;
	private int unreadCount = 0;
	private int contextConvId;

	public Conversation(Cursor conversationDetailsCursor) {
		id = conversationDetailsCursor.getInt(conversationDetailsCursor
				.getColumnIndex("_id"));
		guid = conversationDetailsCursor.getString(conversationDetailsCursor
				.getColumnIndex("guid"));
		active = conversationDetailsCursor.getInt(conversationDetailsCursor
				.getColumnIndex("active"));
		visible = conversationDetailsCursor.getInt(conversationDetailsCursor
				.getColumnIndex("visible"));
        type = conversationDetailsCursor.getInt(conversationDetailsCursor
                .getColumnIndex("type"));
		timestamp = conversationDetailsCursor.getLong(conversationDetailsCursor
				.getColumnIndex("timestamp"));
		// Every column named in this constructor, including context_convId, must be present in the
		// cursor.
		contextConvId = conversationDetailsCursor
				.getInt(conversationDetailsCursor
						.getColumnIndex("context_convId"));
	}

    public int getId(){
        return id;
    }

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void addContact(Contact contact) {
		if (contacts == null) {
			contacts = new ArrayList<Contact>();
		}
		contacts.add(contact);
	}

	public void setLastMessage(Message lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getGuid() {
		return guid;
	}

	public int getType() {
		return type;
	}

	public int getVisible() {
		return visible;
	}

	public int getActive() {
		return active;
	}

	public long getTimestamp() {
		return timestamp;
	}

    public boolean isGroup() {
        // Compares against the ordinal of ConversationTypeGroup, which is 1, so a stored type code
        // of 1 means group, the same mapping ConversationType.fromCode uses.
        return getType() == ConversationType.ConversationTypeGroup.ordinal();
    }

	public boolean isVisible() {
		// Only the value 1 counts as visible; any other stored value, not just 0, is treated as
		// hidden.
		return getVisible() == 1;
	}

	public boolean isActive() {
		return getActive() == 1;
	}

	public Message getLastMessage() {
		return lastMessage;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public int getContextConvId() {
		return contextConvId;
	}
}
