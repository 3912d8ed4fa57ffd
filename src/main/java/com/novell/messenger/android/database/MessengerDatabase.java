package com.novell.messenger.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.service.NMService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access over the tables of DatabaseHelper. Contacts, conversations, messages and status
 * items belong to the account NMService.getAccountId() names, the same account the provider's
 * history join filters on. Writes notify the provider URIs so loaders and lists refresh.
 *
 * Participant rows are kept when someone leaves (active 0, pending 0), because the history join
 * needs them to show that person's messages; the own contact is a participant of every
 * conversation.
 */
public class MessengerDatabase {

    private static MessengerDatabase instance;

    /**
     * The columns Message(Cursor) reads, named as in the provider's history projection.
     */
    private static final String MESSAGE_QUERY = "SELECT messages._id AS _id, messages.message_text AS message_text,"
            + " messages.from_id AS from_id, messages.timestamp AS timestamp, messages.type AS type,"
            + " messages.conversation_id AS conversation_id, conversations.type AS conversations_type,"
            + " -1 AS participants__id, contacts.display_name AS display_name"
            + " FROM messages JOIN conversations ON conversations._id = messages.conversation_id"
            + " LEFT JOIN contacts ON contacts._id = messages.from_id";

    /**
     * Participant rows of one conversation as contacts: _id is the contact id, and the row's
     * active and pending flags come along.
     */
    private static final String PARTICIPANT_QUERY = "SELECT contacts.*, participants.active AS active,"
            + " participants.pending AS pending FROM participants"
            + " JOIN contacts ON contacts._id = participants.contact_id WHERE participants.conversation_id = ?";

    private final Context context;
    private final DatabaseHelper helper;
    /** The conversation that the message stored last opened, -1 when it went to an open one. */
    private int openedConversationId = -1;

    private MessengerDatabase(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    /**
     * A new application context (a new test run) gets a new instance.
     */
    public static synchronized MessengerDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new MessengerDatabase(appContext);
        }
        return instance;
    }

    /**
     * A per-install secret, made once with SecureRandom and kept in the settings table.
     */
    public static synchronized String getPassword(Context context) {
        MessengerDatabase database = getInstance(context);
        String password = database.getSetting("keystorePassword");
        if (password == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            password = Base64.encodeToString(bytes, Base64.NO_WRAP);
            database.setSetting("keystorePassword", password);
        }
        return password;
    }

    /*
     * Helpers
     */

    private static long accountId() {
        return NMService.getAccountId();
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Column/value pairs; booleans are stored as 1 or 0, and the column affinity turns numbers
     * given as text back into integers.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Boolean) {
                value = (Boolean) value ? 1 : 0;
            }
            values.put((String) pairs[i], value == null ? null : String.valueOf(value));
        }
        return values;
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    private String queryString(String sql, Object... values) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(values));
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first column of the first row, or -1 when there is no row.
     */
    private int queryInt(String sql, Object... values) {
        String value = queryString(sql, values);
        return TextUtils.isEmpty(value) ? -1 : Integer.parseInt(value);
    }

    private List<Integer> queryInts(String sql, Object... values) {
        List<Integer> result = new ArrayList<Integer>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(values));
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private List<Contact> queryContacts(String sql, Object... values) {
        List<Contact> result = new ArrayList<Contact>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(values));
        try {
            while (cursor.moveToNext()) {
                Contact contact = new Contact(cursor);
                contact.setStatusText(cursor.getString(cursor.getColumnIndex("status")));
                result.add(contact);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private Contact queryContact(String sql, Object... values) {
        List<Contact> contacts = queryContacts(sql, values);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    private List<Conversation> queryConversations(String sql, Object... values) {
        List<Conversation> result = new ArrayList<Conversation>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(values));
        try {
            while (cursor.moveToNext()) {
                result.add(new Conversation(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private List<Message> queryMessages(String sql, Object... values) {
        List<Message> result = new ArrayList<Message>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args(values));
        try {
            while (cursor.moveToNext()) {
                result.add(new Message(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private void update(String table, ContentValues values, String where, Object... whereArgs) {
        helper.getWritableDatabase().update(table, values, where, args(whereArgs));
    }

    private void notifyChange(Uri... uris) {
        for (Uri uri : uris) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Conversation flags (active, type, typing_count) are part of the history join, so the
     * history URI is notified too.
     */
    private void updateConversation(long conversationId, Object... pairs) {
        update("conversations", values(pairs), "_id = ?", conversationId);
        notifyChange(ConversationsContract.Conversations.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    /*
     * Settings
     */

    public String getSetting(String key) {
        return queryString("SELECT value FROM settings WHERE key = ?", key);
    }

    public void setSetting(String key, String value) {
        helper.getWritableDatabase().insertWithOnConflict("settings", null, values("key", key, "value", value),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private int getIntSetting(String key) {
        String value = getSetting(key);
        return TextUtils.isEmpty(value) ? -1 : Integer.parseInt(value);
    }

    /**
     * The admin policy NMService stores at login; allowed until a login says otherwise.
     */
    public boolean isHistoryEnabled() {
        return !"false".equals(getSetting("adminRemoveHistory"));
    }

    public boolean isSavePasswordAllowed() {
        return !"false".equals(getSetting("adminSavePasswordAllowed"));
    }

    /*
     * Accounts
     */

    /**
     * Updates the account with the same user DN and host, or adds one; returns its id. The password
     * is kept only with flag 1 (save password).
     */
    public int saveAccount(String userName, String password, String host, int port, String userDn, int flag) {
        ContentValues values = values("user_name", userName, "password", flag == 1 ? password : "", "host", host, "port", port,
                "user_dn", userDn, "flag", flag);
        int id = queryInt("SELECT _id FROM accounts WHERE user_dn = ? AND host = ?", userDn, host);
        if (id == -1) {
            id = (int) helper.getWritableDatabase().insert("accounts", null, values);
        } else {
            update("accounts", values, "_id = ?", id);
        }
        update("accounts", values("account_id", id), "_id = ?", id);
        notifyChange(AccountsContract.Accounts.CONTENT_URI);
        return id;
    }

    public void saveCredentials(AccountSettings account, String password, int flag) {
        update("accounts", values("password", password, "flag", flag), "_id = ?", account.getId());
        notifyChange(AccountsContract.Accounts.CONTENT_URI);
    }

    /**
     * The account of the last login, or null. As NMService uses it: name = user DN.
     */
    public AccountSettings getLastAccount() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM accounts WHERE _id = ?",
                args(getIntSetting("activeAccountId")));
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            AccountSettings account = new AccountSettings();
            account.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            account.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
            account.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            account.setName(cursor.getString(cursor.getColumnIndex("user_dn")));
            account.setHost(cursor.getString(cursor.getColumnIndex("host")));
            account.setPort(cursor.getInt(cursor.getColumnIndex("port")));
            account.setMode(cursor.getInt(cursor.getColumnIndex("flag")));
            return account;
        } finally {
            cursor.close();
        }
    }

    public String getAccountUserDn(long accountId) {
        return queryString("SELECT user_dn FROM accounts WHERE _id = ?", accountId);
    }

    public void setActiveAccountId(int accountId) {
        setSetting("activeAccountId", String.valueOf(accountId));
    }

    public void setActiveContactId(int contactId) {
        setSetting("activeContactId", String.valueOf(contactId));
    }

    /**
     * The own contact id, -1 before the first login.
     */
    public int getActiveContactId() {
        return getIntSetting("activeContactId");
    }

    /*
     * Contacts
     */

    public int findContactIdByDn(String dn) {
        return queryInt("SELECT _id FROM contacts WHERE dn = ? AND account_id = ?", dn, accountId());
    }

    /**
     * Updates the contact with this DN, or adds it; returns its id, -1 on failure.
     */
    public int saveContact(String dn, String displayName, int presence, String status) {
        ContentValues values = values("account_id", accountId(), "dn", dn, "display_name", displayName,
                "presence", presence, "status", status == null ? "" : status);
        int id = findContactIdByDn(dn);
        if (id == -1) {
            id = (int) helper.getWritableDatabase().insert("contacts", null, values);
        } else {
            update("contacts", values, "_id = ?", id);
        }
        notifyChange(ContactsContract.Contacts.CONTENT_URI);
        return id;
    }

    public Contact getContactById(long contactId) {
        return queryContact("SELECT * FROM contacts WHERE _id = ?", contactId);
    }

    public Contact findContactByAccount(int contactId, long accountId) {
        return queryContact("SELECT * FROM contacts WHERE _id = ? AND account_id = ?", contactId, accountId);
    }

    public void updateContactStatus(String dn, int presence, String status) {
        update("contacts", values("presence", presence, "status", status == null ? "" : status),
                "dn = ? AND account_id = ?", dn, accountId());
        notifyChange(ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Every contact but the own one goes offline until the server reports its presence again.
     */
    public void clearStalePresence() {
        update("contacts", values("presence", 1), "account_id = ? AND _id != ?", accountId(), getActiveContactId());
        notifyChange(ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * Contacts other than the own one whose name or DN contains the text.
     */
    public List<Contact> searchContacts(String text) {
        String pattern = "%" + text + "%";
        return queryContacts("SELECT * FROM contacts WHERE account_id = ? AND _id != ?"
                + " AND (display_name LIKE ? OR dn LIKE ?) ORDER BY display_name COLLATE NOCASE",
                accountId(), getActiveContactId(), pattern, pattern);
    }

    /*
     * Status list
     */

    public void saveStatusItems(List<StatusItem> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("userStatus", "account_id = ?", args(accountId()));
        for (StatusItem item : items) {
            db.insert("userStatus", null, values("account_id", accountId(), "code", item.getCode(),
                    "text", item.getText(), "message", item.getMessage()));
        }
    }

    public List<StatusItem> getStatusList() {
        List<StatusItem> result = new ArrayList<StatusItem>();
        // A status without auto-reply reads as "", as the saved default status it is matched with.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT code, text, IFNULL(message, '') FROM userStatus WHERE account_id = ? ORDER BY _id", args(accountId()));
        try {
            while (cursor.moveToNext()) {
                result.add(new StatusItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /*
     * Conversations
     */

    /**
     * The visible conversations, newest first, each with its participants, its last message and
     * its unread count (ConversationAdapter shows it as the badge).
     */
    public List<Conversation> getConversations() {
        List<Conversation> conversations = queryConversations("SELECT * FROM conversations WHERE account_id = ?"
                + " AND visible = 1 AND _id IN (SELECT conversation_id FROM participants) ORDER BY timestamp DESC",
                accountId());
        for (Conversation conversation : conversations) {
            for (Contact contact : queryContacts(PARTICIPANT_QUERY + " ORDER BY participants._id", conversation.getId())) {
                conversation.addContact(contact);
            }
            List<Message> last = queryMessages(MESSAGE_QUERY + " WHERE messages.conversation_id = ?"
                    + " ORDER BY messages._id DESC LIMIT 1", conversation.getId());
            conversation.setLastMessage(last.isEmpty() ? null : last.get(0));
            conversation.setUnreadCount(queryInt("SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND unread = 1",
                    conversation.getId()));
        }
        return conversations;
    }

    /**
     * Active group conversations the contact takes part in.
     */
    public List<Conversation> getActiveConversations(int contactId) {
        return queryConversations("SELECT conversations.* FROM conversations JOIN participants"
                + " ON participants.conversation_id = conversations._id WHERE participants.contact_id = ?"
                + " AND conversations.active = 1 AND conversations.type = 1 AND conversations.account_id = ?",
                contactId, accountId());
    }

    public Conversation getConversation(long conversationId) {
        List<Conversation> conversations = queryConversations("SELECT * FROM conversations WHERE _id = ?", conversationId);
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    public int findConversationIdByGuid(String guid) {
        return queryInt("SELECT _id FROM conversations WHERE guid = ? AND guid != '' AND account_id = ?"
                + " ORDER BY _id DESC LIMIT 1", guid, accountId());
    }

    public int insertConversation(String guid, int type, boolean active, boolean visible, int contextConvId) {
        int id = (int) helper.getWritableDatabase().insert("conversations", null, values("account_id", accountId(),
                "guid", guid, "type", type, "active", active, "visible", visible,
                "timestamp", System.currentTimeMillis(), "context_convId", contextConvId, "typing_count", 0));
        notifyChange(ConversationsContract.Conversations.CONTENT_URI);
        return id;
    }

    /**
     * The two-way conversation of the contact, made active and visible with both members active;
     * created when missing.
     */
    private int twoWayConversation(int selfId, int contactId) {
        int id = queryInt("SELECT conversations._id FROM conversations JOIN participants"
                + " ON participants.conversation_id = conversations._id WHERE participants.contact_id = ?"
                + " AND conversations.type = 0 AND conversations.account_id = ? ORDER BY conversations._id DESC LIMIT 1",
                contactId, accountId());
        if (id == -1) {
            id = insertConversation("", ConversationType.ConversationTypeTwoWay.ordinal(), true, true, -1);
        } else {
            setConversationActive(id, true, true);
        }
        addParticipant(id, selfId, true, false);
        addParticipant(id, contactId, true, false);
        return id;
    }

    /**
     * The two-way conversation with the contact of this DN, created if missing.
     */
    public int getConversationId(String dn) {
        return twoWayConversation(getActiveContactId(), findContactIdByDn(dn));
    }

    /**
     * A group down to two members continues as the two-way conversation of the other member,
     * which takes over the conference guid; the group is closed.
     */
    public int createConversation(int oldConversationId, String guid, int selfId, int otherId) {
        updateConversation(oldConversationId, "guid", "", "active", false);
        int id = twoWayConversation(selfId, otherId);
        updateConversation(id, "guid", guid, "context_convId", oldConversationId);
        return id;
    }

    public void setConversationGuid(String guid, int conversationId) {
        updateConversation(conversationId, "guid", guid);
    }

    public void setConversationActive(int conversationId, boolean active, boolean visible) {
        updateConversation(conversationId, "active", active, "visible", visible);
    }

    public void setConversationVisible(long conversationId) {
        updateConversation(conversationId, "visible", true);
    }

    public void hideConversation(int conversationId) {
        updateConversation(conversationId, "visible", false);
    }

    public void closeConversation(int conversationId) {
        updateConversation(conversationId, "active", false, "typing_count", 0);
    }

    /**
     * A group goes for good with its messages and participants. A two-way conversation is only
     * hidden: its history belongs to the contact, and the contact list offers undo.
     */
    public void deleteConversation(int conversationId) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null && conversation.isGroup()) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("messages", "conversation_id = ?", args(conversationId));
            db.delete("participants", "conversation_id = ?", args(conversationId));
            db.delete("conversations", "_id = ?", args(conversationId));
            notifyChange(ConversationsContract.Conversations.CONTENT_URI, ContactColumns.Participants.CONTENT_URI,
                    MessagesContract.Messages.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
        } else {
            hideConversation(conversationId);
        }
    }

    /**
     * At login no conference is joined yet: hidden groups are deleted, the others closed until
     * the conference sync opens them again, and nobody is typing.
     */
    public void pruneConversations() {
        for (Integer id : queryInts("SELECT _id FROM conversations WHERE account_id = ? AND type = 1 AND visible = 0",
                accountId())) {
            deleteConversation(id);
        }
        update("conversations", values("active", false), "account_id = ? AND type = 1", accountId());
        update("conversations", values("typing_count", 0), "account_id = ?", accountId());
        notifyChange(ConversationsContract.Conversations.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    public int getOpenConversationId() {
        return getIntSetting("openConversationId");
    }

    public void setOpenConversationId(int conversationId) {
        setSetting("openConversationId", String.valueOf(conversationId));
    }

    /**
     * Whether the conversation is active.
     */
    public boolean isConversationOpen(int conversationId) {
        return queryInt("SELECT active FROM conversations WHERE _id = ?", conversationId) == 1;
    }

    /**
     * The conversation selected last, -1 if none; MessengerEventListener uses the same setting.
     */
    public int getCurrentConversationId() {
        return getIntSetting("currentConversationId");
    }

    public void setSelectedConversation(int conversationId) {
        setSetting("currentConversationId", String.valueOf(conversationId));
    }

    /**
     * A conversation that a later one continues (see createConversation) resolves to that one.
     */
    public int resolveConversationId(int conversationId) {
        int successor = queryInt("SELECT _id FROM conversations WHERE context_convId = ? AND context_convId > 0"
                + " ORDER BY _id DESC LIMIT 1", conversationId);
        return successor == -1 ? conversationId : successor;
    }

    /**
     * The names of the members other than oneself, joined with ", ".
     */
    public String getConversationTitle(int conversationId) {
        List<String> names = new ArrayList<String>();
        int selfId = getActiveContactId();
        for (Contact contact : queryContacts(PARTICIPANT_QUERY + " ORDER BY participants._id", conversationId)) {
            if (contact.getId() != selfId) {
                names.add(contact.getDisplayName());
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * 1 when the message stored last opened the conversation, or for a conversation that is not a
     * two-way one (one-to-many); 0 for a later message in an open two-way conversation.
     */
    public int getVisibleFlag(int conversationId) {
        return conversationId == openedConversationId || queryInt("SELECT type FROM conversations WHERE _id = ?",
                conversationId) != ConversationType.ConversationTypeTwoWay.ordinal() ? 1 : 0;
    }

    public int getUnreadConversationCount() {
        return queryInt("SELECT COUNT(DISTINCT messages.conversation_id) FROM messages JOIN conversations"
                + " ON conversations._id = messages.conversation_id WHERE messages.unread = 1"
                + " AND conversations.visible = 1 AND conversations.account_id = ?", accountId());
    }

    public void clearConversationNotifications(int conversationId) {
        update("messages", values("unread", false), "conversation_id = ?", conversationId);
        notifyChange(ConversationsContract.Conversations.CONTENT_URI);
    }

    /**
     * Marks read the messages of the contact's two-way conversations.
     */
    public void clearContactNotifications(int contactId) {
        update("messages", values("unread", false), "conversation_id IN (SELECT participants.conversation_id"
                + " FROM participants JOIN conversations ON conversations._id = participants.conversation_id"
                + " WHERE participants.contact_id = ? AND conversations.type = 0)", contactId);
        notifyChange(ConversationsContract.Conversations.CONTENT_URI);
    }

    /**
     * Stores the state (1 typing, 0 not) as the typing_count the history query reads.
     */
    public void setTypingState(int conversationId, int state, boolean notify) {
        update("conversations", values("typing_count", state), "_id = ?", conversationId);
        if (notify) {
            notifyChange(MessengerDataProvider.HISTORY_URI);
        }
    }

    /*
     * Participants
     */

    /**
     * Adds the member or updates its flags. A third member turns a two-way conversation into a
     * group.
     */
    public void addParticipant(int conversationId, int contactId, boolean active, boolean pending) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insertWithOnConflict("participants", null, values("conversation_id", conversationId,
                "contact_id", contactId, "active", active, "pending", pending), SQLiteDatabase.CONFLICT_REPLACE);
        db.execSQL("UPDATE conversations SET type = 1 WHERE _id = ? AND type = 0 AND (SELECT COUNT(*) FROM participants"
                + " WHERE conversation_id = ? AND (active = 1 OR pending = 1)) > 2", args(conversationId, conversationId));
        notifyChange(ContactColumns.Participants.CONTENT_URI, ConversationsContract.Conversations.CONTENT_URI,
                MessengerDataProvider.HISTORY_URI);
    }

    /**
     * Sets the member's flags; the row stays for the history.
     */
    public void removeParticipant(int conversationId, int contactId, boolean active, boolean pending) {
        update("participants", values("active", active, "pending", pending), "conversation_id = ? AND contact_id = ?",
                conversationId, contactId);
        notifyChange(ContactColumns.Participants.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    /**
     * Marks the member as left.
     */
    public void removeParticipant(int conversationId, int contactId) {
        removeParticipant(conversationId, contactId, false, false);
    }

    public boolean hasParticipant(int conversationId, int contactId) {
        return queryInt("SELECT COUNT(*) FROM participants WHERE conversation_id = ? AND contact_id = ?",
                conversationId, contactId) > 0;
    }

    /**
     * Contact ids of the active and pending members.
     */
    public List<Integer> listParticipants(int conversationId) {
        return queryInts("SELECT contact_id FROM participants WHERE conversation_id = ? AND (active = 1 OR pending = 1)"
                + " ORDER BY _id", conversationId);
    }

    public int countParticipants(int conversationId) {
        return queryInt("SELECT COUNT(*) FROM participants WHERE conversation_id = ? AND active = 1", conversationId);
    }

    public int countPending(int conversationId) {
        return queryInt("SELECT COUNT(*) FROM participants WHERE conversation_id = ? AND pending = 1", conversationId);
    }

    /**
     * The first active member other than oneself, -1 if none.
     */
    public int findOtherParticipantId(int conversationId) {
        return queryInt("SELECT contact_id FROM participants WHERE conversation_id = ? AND active = 1"
                + " AND contact_id != ? ORDER BY _id LIMIT 1", conversationId, getActiveContactId());
    }

    /**
     * Every member, left ones included, with columns _id (the contact id), dn, display_name,
     * presence, pending and active. The caller closes it.
     */
    public Cursor getParticipants(int conversationId) {
        return helper.getReadableDatabase().rawQuery(PARTICIPANT_QUERY + " ORDER BY participants._id",
                args(conversationId));
    }

    /**
     * The active and pending members, oneself included.
     */
    public List<Contact> getContacts(int conversationId) {
        return queryContacts(PARTICIPANT_QUERY + " AND (participants.active = 1 OR participants.pending = 1)"
                + " ORDER BY participants._id", conversationId);
    }

    /**
     * The first member other than oneself (the other side of a two-way conversation), or null.
     */
    public Contact getContactForConversation(long conversationId) {
        return queryContact(PARTICIPANT_QUERY + " AND contacts._id != ? ORDER BY participants._id LIMIT 1",
                conversationId, getActiveContactId());
    }

    /*
     * Messages
     */

    /**
     * Stores the message under the given type and returns its id, -1 on failure.
     */
    public long saveMessage(Message message, boolean unread, MessageType type) {
        long id = helper.getWritableDatabase().insert("messages", null, values("account_id", accountId(),
                "conversation_id", message.getConversationId(), "from_id", message.getFromId(),
                "message_text", message.getText(), "timestamp", message.getTimestamp(), "type", type.ordinal(),
                "unread", unread));
        update("conversations", values("timestamp", message.getTimestamp()), "_id = ?", message.getConversationId());
        notifyChange(MessagesContract.Messages.CONTENT_URI, MessengerDataProvider.HISTORY_URI,
                ConversationsContract.Conversations.CONTENT_URI);
        return id;
    }

    public boolean insertMessage(Message message) {
        return saveMessage(message, false, message.getMessageType()) != -1;
    }

    /**
     * Stores a received message. A known conference guid names the conversation; otherwise it
     * goes to the two-way conversation of the other side (otherDn for an own message, else the
     * sender), which takes the guid. The conversation becomes active and visible.
     */
    public Message storeMessage(String guid, String senderDn, String otherDn, String text, long timestamp,
                                boolean unread, MessageType type) {
        List<Integer> open = queryInts("SELECT _id FROM conversations WHERE account_id = ? AND active = 1 AND visible = 1",
                accountId());
        int conversationId = TextUtils.isEmpty(guid) ? -1 : findConversationIdByGuid(guid);
        if (conversationId == -1) {
            conversationId = getConversationId(otherDn != null ? otherDn : senderDn);
            if (!TextUtils.isEmpty(guid)) {
                setConversationGuid(guid, conversationId);
            }
        }
        setConversationActive(conversationId, true, true);
        openedConversationId = open.contains(conversationId) ? -1 : conversationId;

        Message message = new Message(conversationId, findContactIdByDn(senderDn), text, timestamp, type);
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            message.setConversationType(ConversationType.fromCode(conversation.getType()));
        }
        message.setMessageId((int) saveMessage(message, unread, type));
        return message;
    }

    public void deleteMessage(Message message) {
        helper.getWritableDatabase().delete("messages", "_id = ?", args(message.getMessageId()));
        notifyChange(MessagesContract.Messages.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    public void deleteAllHistory() {
        helper.getWritableDatabase().delete("messages", "account_id = ?", args(accountId()));
        notifyChange(MessagesContract.Messages.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    public void deleteHistoryBefore(long timestamp) {
        helper.getWritableDatabase().delete("messages", "account_id = ? AND timestamp < ?", args(accountId(), timestamp));
        notifyChange(MessagesContract.Messages.CONTENT_URI, MessengerDataProvider.HISTORY_URI);
    }

    /**
     * Message ids of the conversation, oldest first.
     */
    public List<Integer> getMessageIds(int conversationId) {
        return queryInts("SELECT _id FROM messages WHERE conversation_id = ? ORDER BY _id", conversationId);
    }

    /**
     * Messages of this account whose text contains the text, newest first.
     */
    public List<Message> searchMessages(String text) {
        return queryMessages(MESSAGE_QUERY + " WHERE conversations.account_id = ? AND messages.message_text LIKE ?"
                + " ORDER BY messages.timestamp DESC", accountId(), "%" + text + "%");
    }
}
