/*
 * Tests the main screen's search for a logged-in user. openSearch has another user send a message
 * so there is stored history, builds the main activity, waits for its contact list, opens search
 * from the menu and returns the fragment. type sets the query and runs the main looper. rows
 * flattens the adapter into strings so a whole result list can be compared as one string. Local
 * hits (contacts and stored messages) are present as soon as type returns, while directory hits
 * arrive later, so those checks poll with waitForRow.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessengerDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchTest extends MessengerTestCase {
    private static final String BOB = "cn=bob,ou=users,o=example";
    private static final String DAVE = "cn=dave,ou=users,o=example";

    /** Alice logged in, Bob online having said "See you at noon", the main screen's search shown. */
    private SearchFragment openSearch() throws Exception {
        login("alice", "alice123");
        // Bob sends to Alice, and the first wait holds until the message is in the local database,
        // so the search has stored history to find.
        new OtherUser("bob", "bob123", server.getPort()).send("cn=alice,ou=users,o=example", "See you at noon");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !MessengerDatabase.getInstance(app).searchMessages("noon").isEmpty();
            }
        });
        final MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        // The contact list fragment must have its list before the menu item is clicked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ContactListFragment) main.getSupportFragmentManager()
                        .findFragmentById(R.id.contactListFragment)).getContactList() != null;
            }
        });
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // The menu click shows the search fragment asynchronously, so its visibility is polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.searchFragment).isVisible();
            }
        });
        return (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
    }

    /** The result rows: "#title" for a section header, else the contact's name or the message text. */
    private static List<String> rows(SearchFragment search) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = search.getResultsList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Strings are section headers and get a "#" prefix; any item that is neither a String
            // nor a Contact is cast to Message, so an item of another type would throw here.
            rows.add(item instanceof String ? "#" + item
                    : item instanceof Contact ? ((Contact) item).getDisplayName() : ((Message) item).getText());
        }
        return rows;
    }

    private static void type(SearchFragment search, String text) {
        search.getSearchText().setText(text);
        // Idling the main looper runs the work the text change queued, so local results are
        // already in the adapter when this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitForRow(final SearchFragment search, final String row) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(search).contains(row);
            }
        });
    }

    @Test
    public void searchesContactsAndHistoryLocallyWithTheMatchShown() throws Exception {
        SearchFragment search = openSearch();

        // The upper-case query finds lower-case text, so matching ignores case.
        type(search, "NOON");
        assertEquals("[#Conversations, See you at noon]", rows(search).toString());
        ListView list = search.getResultsList();
        TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.subText);
        Spanned shown = (Spanned) text.getText();
        BackgroundColorSpan[] spans = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // "See you at " is 11 characters and "noon" is 4, so a highlight from 11 to 15 covers
        // exactly the matched word.
        assertEquals(11, shown.getSpanStart(spans[0]));
        assertEquals(15, shown.getSpanEnd(spans[0]));

        // Online matches are "contacts", the offline ones "recent contacts"; Alice is never her own hit.
        type(search, "users,o=example");
        // The query is the dn suffix every user shares, so contacts match on their dn while the
        // rows show display names.
        assertEquals("[#Contacts, Bob Baker, #Recent contacts, Carol Carter]", rows(search).toString());

        type(search, "");
        // Empty text leaves the list empty rather than matching everything.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchesTheDirectoryLeavingOutLocalHitsAndNothingForEmptyText() throws Exception {
        final SearchFragment search = openSearch();

        // Bob and Carol are already listed locally: only the hits unknown here (id -1) stay.
        type(search, "a");
        // Directory hits come after the local ones, so the test waits for their header before it
        // reads the rows.
        waitForRow(search, "#Directory");
        List<String> rows = rows(search);
        // The local sections stay at the top; the directory section is read from its header to the
        // end, where only Alice and Dave remain.
        assertEquals("[#Contacts, Bob Baker, #Recent contacts, Carol Carter]", rows.subList(0, 4).toString());
        assertEquals("[#Directory, Alice Archer, Dave Dalton]",
                rows.subList(rows.indexOf("#Directory"), rows.size()).toString());

        type(search, "");
        // When nothing should appear there is no row to wait for, so the test lets 1.5 seconds
        // pass for any late directory reply before checking that the list is still empty.
        final long end = System.currentTimeMillis() + 1500;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertEquals(0, search.getResultsList().getAdapter().getCount());
    }

    @Test
    public void opensAMessageAtItsPlaceAndADirectoryContactsConversation() throws Exception {
        SearchFragment search = openSearch();
        MessengerDatabase database = MessengerDatabase.getInstance(app);
        ListView list = search.getResultsList();

        type(search, "noon");
        Message message = (Message) list.getAdapter().getItem(1);
        // Position 1 is the message, right after the Conversations header at position 0.
        list.performItemClick(null, 1, -1);
        Intent opened = nextStartedActivity();
        assertEquals(ConversationWindowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(database.getConversationId(BOB), opened.getIntExtra("conversationId", -1));
        // The started intent carries both Bob's conversation id and the clicked message's id.
        assertEquals(message.getMessageId(), opened.getIntExtra("messageId", -1));

        type(search, "dalton");
        waitForRow(search, "Dave Dalton");
        // Dave is not stored before the click; clicking his directory hit stores him and opens a
        // conversation with a positive id.
        assertEquals(-1, database.findContactIdByDn(DAVE));
        list.performItemClick(null, 1, -1);
        opened = nextStartedActivity();
        assertTrue(database.findContactIdByDn(DAVE) > 0);
        int conversationId = opened.getIntExtra("conversationId", -1);
        assertEquals(database.getConversationId(DAVE), conversationId);
        assertTrue(conversationId > 0);

        // Now stored, Dave is a local hit; the directory's copy of him is left out.
        type(search, "dalton");
        // The spinner going to GONE marks the end of the directory search, so the final rows
        // include anything the directory would have added.
        final View progress = search.getView().findViewById(R.id.spinnerProgressBar);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        assertEquals("[#Recent contacts, Dave Dalton]", rows(search).toString());
    }
}
