package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.ContactList;
import com.novell.messenger.android.service.SessionInfo;
import com.novell.messenger.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContactsTest extends MessengerTestCase {
    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";
    private static final String CAROL = "cn=carol,ou=users,o=example";
    private static final String DAVE = "cn=dave,ou=users,o=example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openInvite so a test can check which events Carol's client received.
     */
    private OtherUser carol;

    /**
     * Builds and fully starts the main screen, then blocks until its contact list fragment holds a
     * list, so that rows exist before any test looks for them.
     */
    private MessengerMain openMain() throws Exception {
        final MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contactList(main).getContactList() != null;
            }
        });
        return main;
    }

    /**
     * Returns null if the activity's layout has no fragment with that id.
     */
    private static ContactListFragment contactList(BaseActivity activity) {
        return (ContactListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
    }

    /** The shown row of the list whose item is the contact with this DN. */
    private static View row(AbsListView list, String dn) {
        // Runs pending main-looper work first so the list has laid out its current children.
        shadowOf(Looper.getMainLooper()).idle();
        // Only laid-out children are checked, and child i sits at adapter position firstVisible +
        // i, so a contact scrolled off screen gives null; any item that is not a Contact, such as
        // a folder entry, is passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Contact && ((Contact) item).getDistinguishedName().equals(dn))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the row's quick action button, then the popup's item with this title. */
    private void quickAction(View row, String title) {
        row.findViewById(R.id.quickActionButton).performClick();
        // The popup shown most recently by the app is taken to be the one this click opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        List<String> titles = new ArrayList<String>();
        View chosen = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each popup item is a ViewGroup whose second child is its title; all titles are
            // collected so that a failed lookup lists what was offered.
            String text = ((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(1)).getText().toString();
            titles.add(text);
            if (text.equals(title))
                chosen = items.getChildAt(i);
        }
        assertNotNull(title + " not in " + titles, chosen);
        chosen.performClick();
        // Choosing an item must also dismiss the popup.
        assertFalse(popup.isShowing());
    }

    /**
     * Builds an in-memory contact with id -1 and only a DN and display name, so addContact can be
     * called directly without picking a directory result.
     */
    private static Contact contact(String dn, String name) {
        Contact contact = new Contact();
        contact.setId(-1);
        contact.setDistinguishedName(dn);
        contact.setDisplayName(name);
        return contact;
    }

    /**
     * True when a folder named folderName holds a contact with this DN.
     */
    private static boolean inFolder(ContactList list, String folderName, String dn) {
        for (int i = 0; i < list.getGroupCount(); i++) {
            ContactList.ContactGroup group = list.getGroup(i);
            // The folder name check sits in the loop condition, so for a folder with another name
            // the inner loop ends at once.
            for (int j = 0; group.getName().equals(folderName) && j < group.getContactCount(); j++) {
                if (group.getContact(j).getDistinguishedName().equals(dn))
                    return true;
            }
        }
        return false;
    }

    /**
     * Polls until the latest toast has exactly this text; before any toast is shown the check is
     * false, since equals(null) is false.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void showsTheDirectoryDetailsOfAContactFromItsRowPopup() throws Exception {
        login("alice", "alice123");
        new OtherUser("bob", "bob123", server.getPort());
        MessengerMain main = openMain();
        View bobRow = row(contactList(main).getExpandableListView(), BOB);
        assertNotNull(bobRow);

        quickAction(bobRow, "View details");
        // The popup action only records the details screen's intent; the test builds that activity
        // from the intent itself, since Robolectric does not launch started activities.
        Intent intent = nextStartedActivity();
        assertEquals(DetailsWindowActivity.class.getName(), intent.getComponent().getClassName());
        DetailsWindowActivity details = Robolectric.buildActivity(DetailsWindowActivity.class, intent).setup().get();
        final ListView list = (ListView) details.findViewById(R.id.details);
        final List<String> values = new ArrayList<String>();
        // Details arrive asynchronously, so the values are re-read on every poll until at least
        // one item appears; starting at getHeaderViewsCount skips the header rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                values.clear();
                for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
                    values.add(((ContactField) list.getAdapter().getItem(i)).getValue());
                return !values.isEmpty();
            }
        });
        assertTrue(values.toString(), values.contains("+1 555 0102"));
        assertTrue(values.toString(), values.contains("Manager"));
        assertTrue(values.toString(), values.contains("Example Corp"));
    }

    /** Runs one load of the details loader, as its background thread does. */
    private static SessionInfo load(final ContactLoader loader) throws Exception {
        // Slot 0 holds the loaded info and slot 1 a done flag; the flag is needed because null is
        // itself a possible result and cannot signal completion.
        final Object[] result = new Object[2];
        // getContact runs on its own thread, as the loader's background work does, while the test
        // thread polls for the flag.
        new Thread() {
            public void run() {
                result[0] = loader.getContact();
                result[1] = Boolean.TRUE;
            }
        }.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[1] != null;
            }
        });
        return (SessionInfo) result[0];
    }

    /** Signs alice in elsewhere, which drops the app's session. */
    private void bump() throws Exception {
        // A second login as alice makes the server end the app's session; the wait ends once the
        // service holds no session.
        new OtherUser("alice", "alice123", server.getPort());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getSession() == null;
            }
        });
    }

    @Test
    public void reloadingTheDetailsAsksAgainAndGivesNoStaleOnes() throws Exception {
        login("alice", "alice123");
        MessengerDatabase database = MessengerDatabase.getInstance(app);
        // The loader is built once for bob's stored contact and reused, so the second load shows
        // whether it asks the server again instead of returning its earlier result.
        ContactLoader loader = new ContactLoader(app, service, database.getContactById(database.findContactIdByDn(BOB)));
        assertNotNull(load(loader));
        bump();
        // Once the session is gone, the same loader must give null rather than the info it loaded
        // before.
        assertNull(load(loader));
    }

    @Test
    public void addsADirectoryContactToTheChosenFolder() throws Exception {
        login("alice", "alice123");
        final MessengerMain main = openMain();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        final SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        // The directory query answers asynchronously, so the test polls until Dave's row is shown
        // in the results.
        search.getSearchText().setText("dalton");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(search.getResultsList(), DAVE) != null;
            }
        });

        quickAction(row(search.getResultsList(), DAVE), "Add contact");
        // Idles first so the add-contact dialog has been committed and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = findDialog(main, "ChooseContacts");
        ListView folders = (ListView) picker.getDialog().findViewById(R.id.folderListView);
        View select = picker.getDialog().findViewById(R.id.positiveButton);
        // Three entries: "Outside folders" first, then alice's two folders in an order the test
        // does not fix, which is why Colleagues is looked for at position 1 or 2.
        assertEquals("Outside folders", folders.getAdapter().getItem(0));
        assertEquals(3, folders.getAdapter().getCount());
        // Select stays disabled until a folder has been tapped.
        assertFalse(select.isEnabled());
        int colleagues = "Colleagues".equals(folders.getAdapter().getItem(1)) ? 1 : 2;
        assertEquals("Colleagues", folders.getAdapter().getItem(colleagues));
        folders.performItemClick(null, colleagues, colleagues);
        assertTrue(select.isEnabled());
        select.performClick();

        // Success needs all three: the toast, Dave listed under Colleagues in the service's tree,
        // and a positive database id for Dave.
        waitForToast("Dave Dalton was added to Colleagues.");
        assertTrue(inFolder(service.getContactTree(), "Colleagues", DAVE));
        assertTrue(MessengerDatabase.getInstance(app).findContactIdByDn(DAVE) > 0);
    }

    @Test
    public void showsTheServersRefusalsToAddAContact() throws Exception {
        // A list at the server's limit of 50 entries.
        StringBuilder users = new StringBuilder(new String(Files.readAllBytes(new File("stubs/server/users.txt").toPath()),
                StandardCharsets.UTF_8));
        StringBuilder ids = new StringBuilder();
        // Appends 48 users in the users file's line format and builds their ids for one folder: i
        // = 0 gives "u0", each later i appends ", u" and i, ending with "u0, u1, ..., u47".
        for (int i = 0; i < 48; i++) {
            users.append("user: u").append(i).append(" | p | U | ").append(i).append(" | U ").append(i)
                    .append(" | cn=u").append(i).append(",o=example | u").append(i).append("@example.com | yes | yes | yes\n");
            ids.append(i == 0 ? "u" : ", u").append(i);
        }
        // A folder named Many, owned by alice, holding all 48 new users.
        users.append("folder: alice | Many | no | ").append(ids).append('\n');
        File usersFile = folder.newFile("users.txt");
        Files.write(usersFile.toPath(), users.toString().getBytes(StandardCharsets.UTF_8));
        // The certificate is copied beside the new users file before the server restarts on it;
        // port 0 lets the system pick a free port.
        Files.copy(new File("stubs/server/server.p12").toPath(), new File(folder.getRoot(), "server.p12").toPath());
        server.stop();
        server = StandInServer.start(0, usersFile);

        login("alice", "alice123");
        MessengerMain main = openMain();
        // Three refusals in turn: bob is already in the list, alice is the signed-in user herself,
        // and Dave would go past the list's limit.
        main.addContact(contact(BOB, "Bob Baker"), "Colleagues");
        waitForToast("This contact is already in your list.");
        main.addContact(contact(ALICE, "Alice Archer"), "Colleagues");
        waitForToast("This contact cannot be added.");
        main.addContact(contact(DAVE, "Dave Dalton"), "Colleagues");
        waitForToast("You have too many contacts.");
        // After the refusal Dave must not appear under Colleagues.
        assertFalse(inFolder(service.getContactTree(), "Colleagues", DAVE));
    }

    @Test
    public void removesAContactFromItsFolder() throws Exception {
        login("alice", "alice123");
        new OtherUser("bob", "bob123", server.getPort());
        MessengerMain main = openMain();
        View bobRow = row(contactList(main).getExpandableListView(), BOB);

        quickAction(bobRow, "Remove contact");
        waitForToast("Bob Baker was removed.");
        // Only Bob leaves Friends; Carol stays in it.
        assertFalse(inFolder(service.getContactTree(), "Friends", BOB));
        assertTrue(inFolder(service.getContactTree(), "Friends", CAROL));
        // Bob's row must also be gone from the shown list.
        assertNull(row(contactList(main).getExpandableListView(), BOB));

        // Remove tapped again once Bob is gone from the folder: the server answers 53540.
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        // The toast shows the server's code in hex; 53540 is 0xd124.
        waitForToast("Could not add the contact (error 0xd124).");
    }
    /** Bob has written to Alice, Carol is online; the invite screen opened from that conversation's window. */
    private InviteActivity openInvite() throws Exception {
        login("alice", "alice123");
        carol = new OtherUser("carol", "carol123", server.getPort());
        // Bob's message creates alice's conversation with him; waiting until its text is
        // searchable in the database makes sure the conversation exists before its id is looked
        // up.
        new OtherUser("bob", "bob123", server.getPort()).send(ALICE, "Shall we ask the others?");
        final MessengerDatabase database = MessengerDatabase.getInstance(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !database.searchMessages("the others").isEmpty();
            }
        });
        return openInvite(database.getConversationId(BOB));
    }

    /** The invite screen opened from the window of that conversation. */
    private InviteActivity openInvite(int conversationId) {
        // The window gets only the conversation id; its invite menu item records an InviteActivity
        // intent, which the test then builds.
        Intent intent = new Intent(app, ConversationWindowActivity.class).putExtra("conversationId", conversationId);
        ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class, intent).setup().get();
        // Idles so the window has finished loading before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(window).clickMenuItem(R.id.menu_invite_participants);
        intent = nextStartedActivity();
        assertEquals(InviteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
    }

    /** Waits for the invite screen to hand the conversation to the main screen; its participants' DNs. */
    private List<String> invited() throws Exception {
        // The main screen is started only after the invitation has gone through, so the test polls
        // for a started activity; that intent carries action start_conversation and the
        // conversation id whose stored contacts are the participants.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent intent = nextStartedActivity();
        assertEquals(MessengerMain.class.getName(), intent.getComponent().getClassName());
        assertEquals("start_conversation", intent.getAction());
        List<String> dns = new ArrayList<String>();
        for (Contact contact : MessengerDatabase.getInstance(app).getContacts(intent.getIntExtra("conversationId", -1)))
            dns.add(contact.getDistinguishedName());
        return dns;
    }

    @Test
    public void invitesAContactFromTheContactList() throws Exception {
        InviteActivity invite = openInvite();
        AbsListView list = ((InviteContactsFragment) invite.getSupportFragmentManager()
                .findFragmentById(R.id.inviteContactsFragment)).getExpandableListView();
        View carolRow = row(list, CAROL);
        // Tapping Carol's row in the invite screen's contact list sends her the invitation.
        list.performItemClick(carolRow, list.getPositionForView(carolRow), 0);

        List<String> participants = invited();
        assertTrue(participants.toString(), participants.contains(CAROL));
        // Bob, the conversation's other party, must remain a participant alongside Carol.
        assertTrue(participants.toString(), participants.contains(BOB));
        // Carol's client must have recorded an invite event naming alice.
        assertTrue(carol.events.toString(), carol.got("invite:" + ALICE + ":"));
    }

    @Test
    public void invitesSomeoneFoundInTheDirectory() throws Exception {
        InviteActivity invite = openInvite();
        shadowOf(invite).clickMenuItem(R.id.menu_search);
        final InviteSearchFragment search = (InviteSearchFragment) invite.getSupportFragmentManager()
                .findFragmentById(R.id.inviteSearchFragment);
        // Directory search inside the invite screen; the test polls until Dave's result row is
        // shown.
        search.getSearchText().setText("dalton");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(search.getResultsList(), DAVE) != null;
            }
        });
        View daveRow = row(search.getResultsList(), DAVE);
        // Tapping the search result invites Dave into the conversation.
        search.getResultsList().performItemClick(daveRow, search.getResultsList().getPositionForView(daveRow), 0);

        List<String> participants = invited();
        assertTrue(participants.toString(), participants.contains(DAVE));
    }

    @Test
    public void anInviteWithoutASessionClosesTheInviteScreen() throws Exception {
        // a conversation with Carol that has no conference yet
        login("alice", "alice123");
        final InviteActivity invite = openInvite(MessengerDatabase.getInstance(app).getConversationId(CAROL));
        // The session is dropped after the invite screen has opened, so the tap below happens with
        // no session.
        bump();
        AbsListView list = ((InviteContactsFragment) invite.getSupportFragmentManager()
                .findFragmentById(R.id.inviteContactsFragment)).getExpandableListView();
        View bobRow = row(list, BOB);
        // With no session the invitation cannot be sent, and the invite screen must finish; the
        // test waits for isFinishing.
        list.performItemClick(bobRow, list.getPositionForView(bobRow), 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return invite.isFinishing();
            }
        });
    }
}
