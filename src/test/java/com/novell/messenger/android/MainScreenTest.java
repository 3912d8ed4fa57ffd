/*
 * Drives the main messenger screen under Robolectric against the in-process server that the base
 * class starts. Most tests log alice in and build MessengerMain through openMain. That stores the
 * activity controller which contacts, rows, tapContactRow and conversations all read, so those
 * helpers work only after a controller is set. Other users log in as separate sessions to send
 * messages, invite alice, or watch for her joining and leaving. The service answers
 * asynchronously, so most checks of what reaches the screen go through waitFor, which runs the
 * main looper until the condition holds.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;


import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.MessengerPreferences;
import com.novell.messenger.android.service.ContactList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainScreenTest extends MessengerTestCase {

    /**
     * Distinguished names of the server's users. They are used as message recipients and compared
     * with the names that the database and the other sessions report.
     */
    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";
    private static final String CAROL = "cn=carol,ou=users,o=example";
    /** alice's folders, sorted by name as the settings do by default. */
    private static final int COLLEAGUES = 0, FRIENDS = 1;

    /**
     * Set by openMain or by a test that builds the activity itself. Calling pause and then resume
     * on it acts as the screen coming back from another activity.
     */
    private ActivityController<MessengerMain> controller;

    /**
     * Settings written here take effect only when the main screen resumes, which is why the
     * settings test pauses and resumes after each commit.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Logs alice in and opens the main screen with her contact list. */
    private MessengerMain openMain() throws Exception {
        login("alice", "alice123");
        // Logging in first means the activity finds the service connected when it is set up;
        // without a login, as the first test shows, it starts the login screen.
        controller = Robolectric.buildActivity(MessengerMain.class).setup();
        // Waits for at least one row, so every test that uses openMain begins from a filled
        // contact list.
        showsContacts(null);
        return controller.get();
    }

    private ContactListFragment contacts() {
        return (ContactListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
    }

    /** The contact list as shown: "Folder[name, name]" for a folder, the name for a contact. */
    private String rows() {
        ContactListAdapter adapter = contacts().getAdapter();
        List<String> rows = new ArrayList<String>();
        // Each group is either a folder or a contact shown at top level. For example, an empty
        // Colleagues folder and a Friends folder with two contacts give "[Colleagues[],
        // Friends[Bob Baker, Carol Carter]]".
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getGroup(g) instanceof Contact) {
                rows.add(((Contact) adapter.getGroup(g)).getDisplayName());
                continue;
            }
            List<String> names = new ArrayList<String>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                names.add(((Contact) adapter.getChild(g, c)).getDisplayName());
            // Concatenating the list uses its toString, which puts the names in brackets after the
            // folder name.
            rows.add(((ContactList.ContactGroup) adapter.getGroup(g)).getName() + names);
        }
        // An empty adapter yields "[]", the value that showsContacts treats as no rows.
        return rows.toString();
    }

    /** Waits until the contact list shows these rows (null: any rows). */
    private void showsContacts(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The rows are compared as one whole string, so both the order of folders and the
                // order of contacts within them count.
                return expected == null ? !rows().equals("[]") : rows().equals(expected);
            }
        });
    }

    /** Taps a row of the contact list as the list view does: child -1 taps the folder itself. */
    private void tapContactRow(int group, int child) {
        ExpandableListView list = contacts().getExpandableListView();
        // The packed position is turned into the visible list position, which shifts with
        // expansion. With Colleagues collapsed at 0 and Friends expanded at 1, Friends' first
        // contact (1, 0) is position 2. No view is passed and the id is 0.
        list.performItemClick(null, list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private Intent startedActivity(Class<?> cls) throws Exception {
        // Waits for any recorded start, then takes the oldest one. An earlier start not yet
        // consumed would therefore be checked instead, and it would fail the class comparison.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent started = nextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Passes once the other user's session has recorded the event, written as "join:" or "leave:"
     * followed by a distinguished name and a colon.
     */
    private void waitFor(final OtherUser user, final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.got(event);
            }
        });
    }

    @Test
    public void startsAtLoginThenShowsTheServersContactListInFolders() throws Exception {
        // Built with no login, so the activity sends the user to the login screen.
        controller = Robolectric.buildActivity(MessengerMain.class).setup();
        startedActivity(LoginActivity.class);
        // Logged in at the login screen, which closes: the main screen resumes.
        login("alice", "alice123");
        // Pausing and resuming acts as the login screen closing over the main screen.
        controller.pause().resume();
        // By default folders and contacts are sorted by name, and Colleagues is empty at the
        // server.
        showsContacts("[Colleagues[], Friends[Bob Baker, Carol Carter]]");
    }

    @Test
    public void rebuildsTheContactListThatTheServerSaysHasChanged() throws Exception {
        openMain();
        // carol leaves the Friends folder at the server, unseen by the app
        service.getSession().getGroupByName("Friends").removeMember(service.getSession().lookupContact(CAROL));
        // The server tells alice's session that her settings changed; the expected rows can appear
        // only if the app reads the folders again.
        server.sendSettingChange(ALICE, 1);
        showsContacts("[Colleagues[], Friends[Bob Baker]]");
    }

    @Test
    public void folderExpansionIsKeptAtTheServer() throws Exception {
        openMain();
        ExpandableListView list = contacts().getExpandableListView();
        // openMain leaves Friends expanded and Colleagues collapsed; tapping a folder row toggles
        // it.
        assertTrue(list.isGroupExpanded(FRIENDS));
        assertFalse(list.isGroupExpanded(COLLEAGUES));
        tapContactRow(FRIENDS, -1);
        tapContactRow(COLLEAGUES, -1);
        assertFalse(list.isGroupExpanded(FRIENDS));

        // Once the service thread has sent both, a new login of alice reads them from the server.
        final boolean[] sent = new boolean[1];
        // A call with an empty conference id is queued behind the two expansion updates on the
        // service thread. Only onError sets the flag, so the test relies on this call failing and
        // on calls running in order.
        service.closeConference("", new ResultCallback<Conversation>(null) {
            public void onSuccess(Conversation value) {
            }

            public void onError(int what, Throwable e) {
                sent[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent[0];
            }
        });
        // A fresh session for alice sees the collapsed Friends folder as not enabled and the
        // expanded Colleagues folder as enabled.
        OtherUser again = new OtherUser("alice", "alice123", server.getPort());
        assertFalse(again.session.getGroupByName("Friends").isEnabled());
        assertTrue(again.session.getGroupByName("Colleagues").isEnabled());
    }

    @Test
    public void onlineOnlyAndSortSettingsApply() throws Exception {
        openMain();
        // Carol logs in so that she is online while bob stays offline.
        new OtherUser("carol", "carol123", server.getPort());
        // Settings are read when the main screen comes back from the settings screen.
        prefs().edit().putBoolean("prefs_online_contacts_only", true).commit();
        controller.pause().resume();
        // With online contacts only, offline bob drops out while the empty Colleagues folder
        // stays.
        showsContacts("[Colleagues[], Friends[Carol Carter]]");
        // Unsorted: the server's order of folders and contacts.
        prefs().edit().putBoolean("prefs_online_contacts_only", false).putBoolean("prefs_sort_contacts", false).commit();
        controller.pause().resume();
        // The server's order puts Friends before Colleagues and bob before carol.
        showsContacts("[Friends[Bob Baker, Carol Carter], Colleagues[]]");
        // Sorted: online contacts first, then by name.
        prefs().edit().putBoolean("prefs_sort_contacts", true).commit();
        controller.pause().resume();
        // Sorting places online carol before bob, even though his name comes first.
        showsContacts("[Colleagues[], Friends[Carol Carter, Bob Baker]]");
    }

    @Test
    public void opensAConversationWithAContact() throws Exception {
        openMain();
        tapContactRow(FRIENDS, 0);
        // The id in the started intent resolves in the database to bob's contact; -1 is read if
        // the extra is missing.
        int id = startedActivity(ConversationWindowActivity.class).getIntExtra("conversationId", -1);
        assertEquals(BOB, MessengerDatabase.getInstance(app).getContactForConversation(id).getDistinguishedName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void wideScreenOpensTheConversationInThePaneAndHidesTheContactPane() throws Exception {
        // The sw600dp qualifier selects the wide layout. There, tapping a contact fills the
        // conversation pane instead of starting an activity, as the null next start confirms.
        MessengerMain main = openMain();
        tapContactRow(FRIENDS, 0);
        ConversationWindowFragment pane = (ConversationWindowFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.conversationWindowFragment);
        assertEquals(MessengerDatabase.getInstance(app).getConversationId(BOB), pane.getConversationId());
        assertNull(nextStartedActivity());

        // The slide button toggles the contact pane between gone and visible.
        main.findViewById(R.id.slideButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.contactPane).getVisibility());
        main.findViewById(R.id.slideButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.contactPane).getVisibility());
    }

    /** Shows the conversations tab and waits for that many rows (the header included). */
    private ListView conversations(final int rows) throws Exception {
        ((TabHost) contacts().getView()).setCurrentTabByTag("conversations");
        // Row counts include a header row, so 2 means one conversation. The adapter fills
        // asynchronously, hence the wait.
        final ListView list = (ListView) controller.get().findViewById(R.id.conversationList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    private static String text(View row, int id) {
        // Reads the text of a TextView found by id inside a row or another view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recentConversationsShowTheUnreadCountAndOpen() throws Exception {
        openMain();
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // Two messages from bob make one conversation with two unread messages.
        bob.send(ALICE, "hi");
        bob.send(ALICE, "there");
        final ListView list = conversations(2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Position 0 is the header, so bob's conversation is row 1; its badge shows the
                // unread message count.
                return text(list.getAdapter().getView(1, null, list), R.id.badgeView).equals("2");
            }
        });
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bob Baker", text(row, R.id.displayNameText));
        // The row shows the latest message.
        assertEquals("there", text(row, R.id.conversationText));
        // The tab counts unread conversations.
        TabHost tabs = (TabHost) contacts().getView();
        // The tab badge counts conversations with unread messages, so it reads 1 although two
        // messages are unread.
        assertEquals("1", text(shadowOf(shadowOf(tabs).getSpecByTag("conversations")).getIndicatorAsView(), R.id.badgeView));

        list.performItemClick(null, 1, 0);
        assertEquals(MessengerDatabase.getInstance(app).getConversationId(BOB),
                startedActivity(ConversationWindowActivity.class).getIntExtra("conversationId", -1));
    }

    /** Drags the row at the list position sideways past half the list's width and lets go. */
    private static void swipe(ListView list, int position) {
        // Runs posted main-looper work first, so that pending work has run before a row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt indexes only the visible children, so the list position is offset by the
        // first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts 10 pixels inside the row's left edge at its vertical middle and ends 80%
        // of the list width further right. On a 480-pixel list that is a 384-pixel drag, past the
        // halfway mark.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f, to = x + list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        // One gesture: down, two moves 50 ms apart, then up, all sharing the down time t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
        // Idles a further second of clock so the swipe completes and the row is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void removesAConversationBySwipeWithUndo() throws Exception {
        MessengerMain main = openMain();
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        bob.send(ALICE, "hi");
        ListView list = conversations(2);
        swipe(list, 1);
        // Only the header row remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.undoBar).getVisibility());
        // The swipe already leaves the conversation at the server, before any undo.
        waitFor(bob, "leave:" + ALICE + ":");

        main.findViewById(R.id.undoButton).performClick();
        // Undo brings the conversation back and hides the bar.
        conversations(2);
        assertEquals(View.GONE, main.findViewById(R.id.undoBar).getVisibility());
    }

    /** Bob invites alice (and carol) to a group conversation. */
    private OtherUser inviteAliceToAGroup() throws Exception {
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // Bob opens a conference and adds carol, then alice; the returned session lets tests wait
        // for alice's join and leave.
        bob.conference = bob.session.getOrCreateConference();
        bob.conference.addUser(CAROL);
        bob.conference.addUser(ALICE);
        return bob;
    }

    private static List<Fragment> inviteDialogs(MessengerMain main) {
        List<Fragment> dialogs = new ArrayList<Fragment>();
        // Invite dialogs are found by their tag prefix; fragments without a tag are skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getTag() != null && f.getTag().startsWith("INVITE_DIALOG_FRAG_"))
                dialogs.add(f);
        return dialogs;
    }

    private AlertDialogFragment inviteDialog(final MessengerMain main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !inviteDialogs(main).isEmpty();
            }
        });
        // Returns the first dialog after waiting, since the invite reaches the screen
        // asynchronously.
        return (AlertDialogFragment) inviteDialogs(main).get(0);
    }

    @Test
    public void leavesAGroupConversationFromItsMenu() throws Exception {
        MessengerMain main = openMain();
        OtherUser bob = inviteAliceToAGroup();
        // Accepts the invite through the activity's positive-click handler, with 0 as the second
        // argument.
        main.onPositiveClick(inviteDialog(main), 0);
        startedActivity(ConversationWindowActivity.class);
        // Bob sees alice join before the conversations list is checked.
        waitFor(bob, "join:" + ALICE + ":");
        ListView list = conversations(2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.quickActionButton).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(bob, "leave:" + ALICE + ":");
        assertEquals(1, list.getAdapter().getCount());
        // Leaving removes the conversation from both the list and the database.
        assertTrue(MessengerDatabase.getInstance(app).getConversations().isEmpty());
    }

    @Test
    public void menuOpensSettingsAndTogglesSearch() throws Exception {
        MessengerMain main = openMain();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        startedActivity(MessengerPreferences.class);

        Fragment search = main.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
        assertTrue(search.isHidden());
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // Idling lets the fragment show and hide take effect before isHidden is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tap on search swaps which of the search and contact fragments is hidden.
        assertTrue(!search.isHidden() && contacts().isHidden());
        shadowOf(main).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isHidden() && !contacts().isHidden());
    }

    /** The intent that tapping the notification with this action delivers. */
    private Intent notificationIntent(final String action) throws Exception {
        final Intent[] tap = new Intent[1];
        // Each pass scans every posted notification; if several match the action, the last one's
        // intent is used.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification notification : shadowOf(manager).getAllNotifications())
                    if (action.equals(shadowOf(notification.contentIntent).getSavedIntent().getAction()))
                        tap[0] = shadowOf(notification.contentIntent).getSavedIntent();
                return tap[0] != null;
            }
        });
        return tap[0];
    }

    @Test
    public void opensTheConversationAMessageNotificationOrTheInviteScreenNames() throws Exception {
        // Alice logs in before any main screen exists. Bob's message then yields a notification
        // whose intent builds the activity.
        login("alice", "alice123");
        new OtherUser("bob", "bob123", server.getPort()).send(ALICE, "hi");
        controller = Robolectric.buildActivity(MessengerMain.class,
                notificationIntent("com.novell.messenger.android.MESSAGE_RECEIVED")).setup();
        assertEquals(MessengerDatabase.getInstance(app).getConversationId(BOB),
                startedActivity(ConversationWindowActivity.class).getIntExtra("conversationId", -1));

        // The invite screen comes back with the conversation it started.
        int withCarol = MessengerDatabase.getInstance(app).getConversationId(CAROL);
        // Pausing before newIntent and resuming after it matches how the system delivers an intent
        // to a running activity.
        controller.pause().newIntent(new Intent("start_conversation").putExtra("conversationId", withCarol)).resume();
        assertEquals(withCarol, startedActivity(ConversationWindowActivity.class).getIntExtra("conversationId", -1));
    }

    @Test
    public void bumpedNotificationOpensTheLoginScreenWithItsMessage() throws Exception {
        login("alice", "alice123");
        // A second login as alice from another session ends the service's session, which posts the
        // disconnect notification.
        new OtherUser("alice", "alice123", server.getPort());
        controller = Robolectric.buildActivity(MessengerMain.class,
                notificationIntent("com.novell.messenger.android.DISCONNECTED")).setup();
        // The login screen is told that the user was bumped.
        assertTrue(startedActivity(LoginActivity.class).getBooleanExtra("bumped", false));
    }

    @Test
    public void reannouncesActiveGroupConversationsAfterAReconnect() throws Exception {
        MessengerMain main = openMain();
        inviteAliceToAGroup();
        AlertDialogFragment invite = inviteDialog(main);
        String tag = invite.getTag();
        main.onPositiveClick(invite, 0);
        startedActivity(ConversationWindowActivity.class);
        // Accepting the invite removes its dialog.
        assertTrue(inviteDialogs(main).isEmpty());

        // The network changes from mobile to wifi: the service logs in again.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting a connected wifi network and broadcasting the change makes the service log in
        // again.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Offered once again, by the conversation's names.
        assertEquals(tag, inviteDialog(main).getTag());
        assertEquals(1, inviteDialogs(main).size());
        String text = text(inviteDialog(main).getDialog().getWindow().getDecorView(), android.R.id.message);
        // The message names the other members, bob and carol.
        assertTrue(text, text.contains("Bob Baker") && text.contains("Carol Carter"));
    }
}
