package com.novell.messenger.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.novell.messenger.android.service.NMService;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider for the messenger tables under the authority
 * "com.novell.messenger.android.database.provider". A URI the matcher does not know makes delete,
 * getType, insert, query and update throw IllegalArgumentException.
 */
public class MessengerDataProvider extends ContentProvider {

	/**
	 * Reassigned from dbHelper on every delete, insert and query call; update uses its own local
	 * variable instead.
	 */
	private SQLiteDatabase database;

	/**
	 * Listeners on this URI are also notified whenever messages change, see notifyChange.
	 */
	public final static Uri HISTORY_URI = Uri.parse("content://com.novell.messenger.android.database.provider/history");

	private DatabaseHelper dbHelper;

	/**
	 * This will return a cursor containing at most ONE row that contains the
	 * MessageType.TypingEvent and the conversationId of the last message in
	 * the source cursor; the message text is empty and all other values are -1
	 * <p/>
	 * If the source cursor has no messages, the conversation is not active or
	 * nobody is typing then an empty cursor will be returned
	 *
	 * @param msgCursor
	 *            the source cursor from which the conversationId will be
	 *            extracted
	 * @return cursor that contains either no row or one row that has the
	 *         message type as TypingEvent and the conversationId
	 */
	private Cursor appendTypingRow(Cursor msgCursor) {

		// These names match the aliases in the history projection map, so MergeCursor can stack
		// this row under the join rows. Message(Cursor) reads it by the same names, and
		// display_name is left out because that constructor treats it as optional.
		final String [] columns = new String [] {
				"_id",
				"message_text",
				"from_id",
				"timestamp",
				"type",
				"conversation_id",
				"conversations_type",
				"typing_count",
				"active",
				"participants__id"
		};

		// The capacity of one matches the single row this method can add.
		final MatrixCursor typingCursor = new MatrixCursor(columns, 1);

		//get conversationId from message cursor
		long conversationId;
		long typingCount;
		int active;
		// Only the last row is consulted, so when the join spans several conversations, typing is
		// reported for the last row's conversation alone.
		if (msgCursor != null && msgCursor.moveToLast()) {
			conversationId = msgCursor.getLong(msgCursor.getColumnIndex("conversation_id"));

			//check if anybody typing
			typingCount = msgCursor.getInt(msgCursor.getColumnIndex("typing_count"));

			active = msgCursor.getInt(msgCursor.getColumnIndex("active"));

			// Both conditions must hold. For example, active 1 with typing_count 0 leaves the
			// cursor empty, and so does active 0 with typing_count 3.
			if(active == 1 && typingCount > 0)
				typingCursor.addRow(new Object[]{-1, "", -1, -1, MessageType.TypingEvent.ordinal(), conversationId, -1, -1, -1, -1});
		}
		return typingCursor;
	}

    /**
     * Match codes must be distinct from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int ACCOUNTS = 0;
	private static final int SINGLE_ACCOUNT = 1;
	private static final int CONTACTS = 2;
	private static final int SINGLE_CONTACT = 3;
	private static final int CONVERSATIONS = 4;
	private static final int SINGLE_CONVERSATION = 5;
	private static final int MESSAGES = 6;
	private static final int SINGLE_MESSAGE = 7;
	private static final int PARTICIPANTS = 8;
	private static final int SINGLE_PARTICIPANT = 9;
	private static final int HISTORY = 10;
	private static final int USERSTATUS = 11;
	private static final int SINGLE_USERSTATUS = 12;

    /**
     * Both are built once in the static block and shared by every provider instance.
     */
    private static UriMatcher uriMatcher;
    private static Map<String, String> projectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Each "#" pattern below matches a numeric path segment only, so getPathSegments().get(1)
		// in the single-item branches is that number.
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "accounts", ACCOUNTS);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "accounts/#", SINGLE_ACCOUNT);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "contacts", CONTACTS);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "contacts/#", SINGLE_CONTACT);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "conversations", CONVERSATIONS);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "conversations/#", SINGLE_CONVERSATION);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "messages", MESSAGES);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "messages/#", SINGLE_MESSAGE);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "participants", PARTICIPANTS);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "participants/#", SINGLE_PARTICIPANT);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "userStatus", USERSTATUS);
		uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "userStatus/#", SINGLE_USERSTATUS);

        // MessengerDataProvider history URI contains a join of messages, participants, conversations & contacts
        uriMatcher.addURI("com.novell.messenger.android.database.provider",
                "history", HISTORY);
        // Only the history query installs this map; no other branch uses it.
        projectionMap = buildProjectionMap();
    }

	/**
	 * build the columns projection map for the query string MESSAGES, PARTICIPANTS,
	 * CONVERSATIONS, CONTACTS
	 *
	 * All of the columns need to be prefixed with their respective contracts
	 *
	 * @return Columns projection map
	 */
	private static Map<String, String> buildProjectionMap() {

		// Keys are table-qualified names that callers pass as the projection, and values alias
		// them to bare names. For example, "messages._id" becomes "messages._id as _id". With a
		// null projection, SQLiteQueryBuilder selects every mapped column.
		Map<String, String> projectionMap = new HashMap<String, String>();

		/**
		 * Messages
		 */
		projectionMap.put(MessagesContract.Messages.qualifyColumn(MessagesContract.Messages._ID), MessagesContract.Messages.qualifyColumn(MessagesContract.Messages._ID) + " as _id");
		projectionMap.put(MessagesContract.Messages.qualifyColumn("message_text"), MessagesContract.Messages.qualifyColumn("message_text") + " as message_text");
		projectionMap.put(MessagesContract.Messages.qualifyColumn("from_id"), MessagesContract.Messages.qualifyColumn("from_id") + " as from_id");
		projectionMap.put(MessagesContract.Messages.qualifyColumn("timestamp"), MessagesContract.Messages.qualifyColumn("timestamp") + " as timestamp");
		projectionMap.put(MessagesContract.Messages.qualifyColumn("type"), MessagesContract.Messages.qualifyColumn("type") + " as type");
		projectionMap.put(MessagesContract.Messages.qualifyColumn("conversation_id"), MessagesContract.Messages.qualifyColumn("conversation_id") + " as conversation_id");

		/**
		 * Conversations
		 */
		projectionMap.put(ConversationsContract.Conversations.qualifyColumn("type"), ConversationsContract.Conversations.qualifyColumn("type") + " as conversations_type");
		projectionMap.put(ConversationsContract.Conversations.qualifyColumn("typing_count"), ConversationsContract.Conversations.qualifyColumn("typing_count") + " as typing_count");
		projectionMap.put(ConversationsContract.Conversations.qualifyColumn("active"), ConversationsContract.Conversations.qualifyColumn("active") + " as active");

		/**
		 * Participants
		 */
		projectionMap.put(ContactColumns.Participants.qualifyColumn("_id"), ContactColumns.Participants.qualifyColumn("_id") + " as participants__id");

		/**
		 * Contacts
		 */
		projectionMap.put(ContactsContract.Contacts.qualifyColumn("display_name"), ContactsContract.Contacts.qualifyColumn("display_name") + " as display_name");

		return projectionMap;
	}

	/**
	 * Notifies registered listeners about a change of the given uri; changes
	 * to messages also notify the history uri
	 *
	 * @param uri
	 *            Content Uri which was modified
	 */
	private void notifyChange(Uri uri) {

		if (getContext() == null) {
			throw new IllegalStateException("No context available");
		}

		// History cursors register on HISTORY_URI, so any message change must notify it as well as
		// the message URI.
		if (uriMatcher.match(uri) == SINGLE_MESSAGE
                || uriMatcher.match(uri) == MESSAGES) {
			// notify history loaders that project individual messages so they
			// get updated
			getContext().getContentResolver().notifyChange(HISTORY_URI, null);

		}

		// Notify listeners of the modified uri
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();

		// Get the uri identifying the table which should be updated
		int uricode = uriMatcher.match(uri);
		String id;
		int nrDeleted = 0;

		switch (uricode) {
			// accounts URI matching
			case SINGLE_ACCOUNT:
                // Segment 0 is "accounts" and segment 1 is the numeric id.
                id = uri.getPathSegments().get(1);
				// The caller's clause is parenthesised and ANDed, so it can only narrow the id
				// match, and selectionArgs bind only its placeholders.
				nrDeleted = database.delete("accounts", AccountsContract.Accounts._ID + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Listeners are notified even when no row was deleted.
		notifyChange(uri);

		return nrDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// HISTORY, USERSTATUS and SINGLE_USERSTATUS have no case here and reach the exception
		// below.
		switch (uriMatcher.match(uri)) {
			case ACCOUNTS: {
				return "vnd.android.cursor.dir/vnd.vibe.accounts";
			}
            case CONVERSATIONS: {
                return "vnd.android.cursor.dir/vnd.vibe.conversations";
            }
            case SINGLE_CONVERSATION: {
                return "vnd.android.cursor.item/vnd.vibe.conversation";
            }
			case MESSAGES: {
				return "vnd.android.cursor.dir/vnd.vibe.messages";
			}
            case SINGLE_MESSAGE: {
                return "vnd.android.cursor.item/vnd.vibe.message";
            }
            case SINGLE_ACCOUNT: {
                return "vnd.android.cursor.item/vnd.vibe.account";
            }
            case CONTACTS: {
                return "vnd.android.cursor.dir/vnd.vibe.contacts";
            }
            case SINGLE_CONTACT: {
                return "vnd.android.cursor.item/vnd.vibe.contact";
            }
            case PARTICIPANTS: {
                return "vnd.android.cursor.dir/vnd.vibe.participants";
            }
            case SINGLE_PARTICIPANT: {
                return "vnd.android.cursor.item/vnd.vibe.participant";
            }
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
        Uri insert_uri;

        //map uri to table
        switch (uriMatcher.match(uri)) {
            case ACCOUNTS:
                table = "accounts";
                insert_uri = AccountsContract.Accounts.CONTENT_URI;
                break;
            case MESSAGES:
                table = "messages";
                insert_uri = MessagesContract.Messages.CONTENT_URI;
                break;
            case PARTICIPANTS:
                table = "participants";
                insert_uri = ContactColumns.Participants.CONTENT_URI;
                break;
            case CONTACTS:
                table = "contacts";
                insert_uri = ContactsContract.Contacts.CONTENT_URI;
                break;
            case CONVERSATIONS:
                table = "conversations";
                insert_uri = ConversationsContract.Conversations.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Works on a copy so the caller's ContentValues is left untouched. Empty values with no
        // nullColumnHack make the insert fail, which ends in the SQLException below.
        ContentValues insertedValues;
        if (values != null) {
            insertedValues = new ContentValues(values);
        } else {
            insertedValues = new ContentValues();
        }

        // Get a writable database
        database = dbHelper.getWritableDatabase();

        if (database == null) {
           throw new IllegalStateException("No database available");
        }

        //Insert new row
        long rowId = database.insert(table, null, insertedValues);

        //Build uri of inserted row
        if (rowId > 0) {
            Uri currentRow = ContentUris.withAppendedId(insert_uri, rowId);

        	// Notifies the request URI, not the new row's URI.
        	notifyChange(uri);

            //Return the URI of the inserted row to the caller
            return currentRow;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// The database itself is opened lazily through the helper on first access.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {

		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

		// Determine which URI was requested
		int uricode = uriMatcher.match(uri);
		String table;
		// No sort order unless one is specified
		String orderBy = null;

		// If a sort order is specified use it
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		switch (uricode) {
			// Process general query for accounts table without any
			// further selection
			case ACCOUNTS:
				table = "accounts";
				break;

			// Process single item query for columns table with
			// internal selection
			case SINGLE_ACCOUNT:
				table = "accounts";
				// Single-item queries filter on account_id, not the row _id, so for example
				// messages/3 returns the messages whose account_id is 3.
				sqLiteQueryBuilder.appendWhere("account_id" + "="
                        + uri.getPathSegments().get(1));
				break;
			case CONTACTS:
				table = "contacts";
				break;
			case SINGLE_CONTACT:
				table = "contacts";
				sqLiteQueryBuilder.appendWhere("account_id" + "="
                        + uri.getPathSegments().get(1));
				break;
			case CONVERSATIONS:
				table = "conversations";
				break;
			case SINGLE_CONVERSATION:
				table = "conversations";
				sqLiteQueryBuilder.appendWhere("account_id" + "="
                        + uri.getPathSegments().get(1));
				break;
			case MESSAGES:
				table = "messages";
				break;
			case SINGLE_MESSAGE:
				table = "messages";
				sqLiteQueryBuilder.appendWhere("account_id" + "="
                        + uri.getPathSegments().get(1));
				break;
			case HISTORY:
                // Join query!!
                    table = "messages" + ", " + "participants" + ", "
                            + "conversations" + ", " + "contacts";
                    // The account filter comes from NMService.getAccountId() at query time, not
                    // from the URI.
                    sqLiteQueryBuilder.appendWhere(
                            MessagesContract.Messages.qualifyColumn("conversation_id") +
                                    " = " + ContactColumns.Participants.qualifyColumn("conversation_id") +
                                    " AND " + MessagesContract.Messages.qualifyColumn("conversation_id") +
                                    " = " + ConversationsContract.Conversations.qualifyColumn(ConversationsContract.Conversations._ID) +
                                    " AND " + MessagesContract.Messages.qualifyColumn("from_id") +
                                    " = " + ContactsContract.Contacts.qualifyColumn(ContactsContract.Contacts._ID) +
                                    " AND " + ConversationsContract.Conversations.qualifyColumn("account_id") +
                                    " = " + NMService.getAccountId()
                    );

                // With this map set, callers must name columns in qualified form, such as
                // "messages.timestamp".
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;
			// Only the numeric userStatus URI is handled here; plain "userStatus" reaches the
			// default case.
			case SINGLE_USERSTATUS:
				table = "userStatus";
				sqLiteQueryBuilder.appendWhere("account_id" + "="
                        + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		sqLiteQueryBuilder.setTables(table);

		// get Read-Only database
		database = dbHelper.getReadableDatabase();

		// Execute actual query
		assert database != null;
		Cursor sql_cur = sqLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, orderBy);

		// Set ContentResolver for notifying for changes
		if (sql_cur != null && getContext() != null) {
			// Observers are registered on the request URI, which for history is the HISTORY_URI
			// that notifyChange targets on message changes.
			sql_cur.setNotificationUri(getContext().getContentResolver(), uri);
		}

		// The typing row is appended after the join rows, so when present it is always the last
		// row.
		if (uricode == HISTORY) {
			// we have messages from the above join cursor
			// check if there is someone typing in that conversation
			return new MergeCursor(new Cursor[]{sql_cur, appendTypingRow(sql_cur)});
		} else {
			return sql_cur;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		String id;
		int updateCount = 0;
		// This local shadows the database field, so update leaves that field unchanged.
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		// Get the uri identifying the table which should be updated
		switch (uriMatcher.match(uri)) {
			// Simply update items identified by all selection items (URI/selection/selectionArgs)
			case ACCOUNTS:
				updateCount = database.update("accounts", values, where, whereArgs);
				break;

			// Update just items whose ID is given in the URI. Additionally, leave left over space in WHERE clause free for own selection
			case SINGLE_ACCOUNT:
				id = uri.getPathSegments().get(1);
				updateCount = database.update("accounts", values, "account_id" + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify possible listeners
		notifyChange(uri);

		return updateCount;
	}
}
