/*
 * Checks the content provider and database beneath the screens with alice logged in and bob
 * sending to her. One helper waits until a conversation with a given contact holds an exact number
 * of messages. Another reads one column of a provider URI, ordered by _id, into a list of strings.
 * The tests cover reading each table by account id, change notification on insert, deleting an
 * account, a contact rejoining a two-way conversation he left, and opening a participant's details
 * from a conversation's participant popup.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessagesContract;
import com.novell.messenger.android.database.MessengerDataProvider;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.NMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The store under the screens: the provider's URIs and the rules the jobs rest on. */
public class StoreTest extends MessengerTestCase {

    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";
    private static final String CAROL = "cn=carol,ou=users,o=example";
    /**
     * Base of the provider's URIs. Table paths such as "accounts/" followed by the account id
     * limit rows to one account.
     */
    private static final String PROVIDER = "content://com.novell.messenger.android.database.provider/";

    private MessengerDatabase db() {
        return MessengerDatabase.getInstance(app);
    }

    /** The contact's two-way conversation once it holds that many messages (read only). */
    private int conversationWith(final String dn, final int messages) throws Exception {
        // A one-element array lets the anonymous Callable record the match; -1 means none found
        // yet. If several conversations match, the last one returned by getConversations wins.
        final int[] id = { -1 };
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Every poll rereads the database. The message count must equal messages exactly,
                // so waiting for 2 ignores the conversation while it still holds 1.
                for (Conversation c : db().getConversations())
                    if (dn.equals(db().getContactForConversation(c.getId()).getDistinguishedName())
                            && db().getMessageIds(c.getId()).size() == messages)
                        id[0] = c.getId();
                return id[0] != -1;
            }
        });
        return id[0];
    }

    private List<String> column(String path, String column) {
        // A null projection and selection return every column and row. Sorting by _id keeps the
        // list order stable between calls, and each value is read as a string.
        Cursor cursor = app.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, "_id");
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext())
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        cursor.close();
        return values;
    }

    @Test
    public void providerAnswersEachTableForTheAccount() throws Exception {
        login("alice", "alice123");
        new OtherUser("bob", "bob123", server.getPort()).send(ALICE, "hi");
        int conversation = conversationWith(BOB, 1);
        // The account id as text, appended to each table path below.
        String account = String.valueOf(NMService.getAccountId());
        assertEquals(Arrays.asList(ALICE), column("accounts/" + account, "user_dn"));
        // containsAll is used because alice's contact rows may include more than these three
        // names.
        assertTrue(column("contacts/" + account, "dn").containsAll(Arrays.asList(ALICE, BOB, CAROL)));
        assertEquals(Arrays.asList("" + conversation), column("conversations/" + account, "_id"));
        assertEquals(Arrays.asList("hi"), column("messages/" + account, "message_text"));
        // The userStatus table holds one row per entry in the service's presence list.
        assertEquals(service.getPresenceList().size(), column("userStatus/" + account, "code").size());

        // A message written through the provider tells the open conversation's history.
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("account_id", account);
        values.put("conversation_id", conversation);
        values.put("message_text", "written");
        // Inserts through the generic messages URI. The test then expects a notification on the
        // history URI, which a screen showing the conversation's history would be observing.
        resolver.insert(MessagesContract.Messages.CONTENT_URI, values);
        List<Uri> notified = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri uri : shadowOf(resolver).getNotifiedUris())
            notified.add(uri.uri);
        assertTrue(notified.contains(MessengerDataProvider.HISTORY_URI));
        // The count of 2 is bob's "hi" plus the row just inserted.
        assertEquals(2, db().getMessageIds(conversation).size());

        // Deleting the account's URI reports one row, and the unfiltered accounts path then
        // returns nothing.
        assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "accounts/" + account), null, null));
        assertTrue(column("accounts", "_id").isEmpty());
    }

    @Test
    public void aContactLeavingATwoWayConversationComesBackToIt() throws Exception {
        login("alice", "alice123");
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        bob.send(ALICE, "hi");
        final int conversation = conversationWith(BOB, 1);
        final int bobId = db().findContactIdByDn(BOB);
        // After bob leaves, the wait ends once his contact id is gone from the conversation's
        // participants.
        bob.conference.leave();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !db().listParticipants(conversation).contains(bobId);
            }
        });
        // The list still names him; his next conversation continues this one.
        assertEquals(BOB, db().getContactForConversation(conversation).getDistinguishedName());
        bob.conference = null;
        bob.send(ALICE, "again");
        // Once his new message arrives, the conversation with 2 messages is the same id as before,
        // and bob is a participant again.
        assertEquals(conversation, conversationWith(BOB, 2));
        assertTrue(db().listParticipants(conversation).contains(bobId));
    }

    @Test
    public void aParticipantRowOpensThatContactsDetails() throws Exception {
        login("alice", "alice123");
        final MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // Bob opens a conference with carol and alice, which reaches alice's main screen as an
        // invite dialog tagged with the conference id.
        bob.conference = bob.session.getOrCreateConference();
        bob.conference.addUser(CAROL);
        bob.conference.addUser(ALICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findDialog(main, "INVITE_DIALOG_FRAG_" + bob.conference.getId()) != null;
            }
        });
        // Accepting the invite starts the conversation window, whose intent the next wait picks
        // up.
        main.onPositiveClick(findDialog(main, "INVITE_DIALOG_FRAG_" + bob.conference.getId()), 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        final ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class,
                nextStartedActivity()).setup().get();
        // The title is only touched once the message input is visible.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return window.findViewById(R.id.messageInputView).getVisibility() == View.VISIBLE;
            }
        });
        // An ACTION_DOWN touch on the title opens the participant popup, whose list is read from
        // the latest popup window.
        window.findViewById(R.id.abConversationTitle).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.conversationList);
        int carol = -1;
        // The row is found by display name, so the test does not depend on participant order.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView name = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.displayNameText);
            if (name.getText().toString().equals("Carol Carter"))
                carol = i;
        }
        shadowOf(rows).performItemClick(carol);
        Intent details = nextStartedActivity();
        // Clicking the row starts the details screen with the contact passed as a parcelable
        // extra.
        assertEquals(DetailsWindowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(CAROL, ((Contact) details.getParcelableExtra("contact")).getDistinguishedName());
    }
}
