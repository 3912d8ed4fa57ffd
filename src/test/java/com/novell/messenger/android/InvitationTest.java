/*
 * Exercises group conversations that another user's client creates on the server. It covers the
 * invitation notification and its dialog on the main screen, accepting into a group window, the
 * participant popup, join and leave rows, and undelivered messages. invite creates bob's
 * conference and stores it on bob for later steps. accept drives the main screen's invite dialog,
 * keeps the window intent it starts in opened, and window builds a fresh activity from that
 * intent. Polls through the inherited waitFor(Callable) and OtherUser's event log keep each
 * assertion behind the network round trip.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.novell.messenger.Conference;
import com.novell.messenger.android.database.MessengerDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** Group conversations that bob starts with alice and carol (jobs 24, 26-32, 50, 55). */
public class InvitationTest extends MessengerTestCase {
    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";
    private static final String CAROL = "cn=carol,ou=users,o=example";

    /** Bob invites alice and carol to a new group conversation. */
    private static Conference invite(OtherUser bob) {
        // Adding the users sends the invitations; storing the conference in bob.conference lets
        // tests close, leave or message through it later.
        Conference conference = bob.session.getOrCreateConference();
        conference.addUser(ALICE);
        conference.addUser(CAROL);
        bob.conference = conference;
        return conference;
    }

    private static void waitFor(final OtherUser user, final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.got(event);
            }
        });
    }

    /**
     * The dialog tag carries the conference id, so each pending invitation has its own dialog. The
     * helper returns it once it has been added.
     */
    private DialogFragment inviteDialog(final MessengerMain main, final Conference conference) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findDialog(main, "INVITE_DIALOG_FRAG_" + conference.getId()) != null;
            }
        });
        return findDialog(main, "INVITE_DIALOG_FRAG_" + conference.getId());
    }

    /**
     * Clicks an AlertDialog button, e.g. BUTTON_POSITIVE to join or BUTTON_NEGATIVE to decline.
     */
    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    @Test
    public void notifiesAnInvitationWhileClosedAndDeclinesItFromTheNotification() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        final Conference conference = invite(bob);
        // Invitation notifications use the conference id as tag and 1 as id, unlike message
        // notifications keyed by a contact's dn with id 0.
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).getNotification(conference.getId(), 1) != null;
            }
        });
        Notification notification = shadowOf(manager).getNotification(conference.getId(), 1);
        assertEquals("Invitation from Bob Baker", shadowOf(notification).getContentTitle().toString());
        // a second invitation leaves the first notification's own
        final Conference second = new OtherUser("carol", "carol123", server.getPort()).session.getOrCreateConference();
        second.addUser(ALICE);
        second.addUser(BOB);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).getNotification(second.getId(), 1) != null;
            }
        });

        // The notification's saved intent is replayed as the main screen's start intent, so the
        // screen opens the dialog for this conference as a tap would.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MessengerMain main = Robolectric.buildActivity(MessengerMain.class, tapped).setup().get();
        DialogFragment dialog = inviteDialog(main, conference);
        assertEquals("Bob Baker invited you to a conversation. Join?",
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        // Declining sends bob a reject event and removes the dialog.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor(bob, "reject:" + ALICE + ":");
        assertNull(findDialog(main, "INVITE_DIALOG_FRAG_" + conference.getId()));
    }

    /** Alice accepts bob's invitation on the main screen; the group conversation opens. */
    private ConversationWindowActivity accept(OtherUser bob) throws Exception {
        // The main screen exists before the invitation arrives and shows the invite dialog for it.
        MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        Conference conference = invite(bob);
        click(inviteDialog(main, conference), AlertDialog.BUTTON_POSITIVE);
        waitFor(bob, "join:" + ALICE + ":");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // The started intent is kept in opened, so window() and later rebuilds open the same group
        // conversation.
        opened = nextStartedActivity();
        assertEquals(ConversationWindowActivity.class.getName(), opened.getComponent().getClassName());
        return window();
    }

    /**
     * Intent of the group window that accept started; it stays null until accept has run, and
     * window() needs it.
     */
    private Intent opened;

    private ConversationWindowActivity window() throws Exception {
        final ConversationWindowActivity window = Robolectric.buildActivity(ConversationWindowActivity.class, opened)
                .setup().get();
        // The conversation loads asynchronously; the visible input view marks that it is ready.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return window.findViewById(R.id.messageInputView).getVisibility() == View.VISIBLE;
            }
        });
        return window;
    }

    private static ConversationView view(ConversationWindowActivity window) {
        return ((ConversationWindowFragment) window.getSupportFragmentManager()
                .findFragmentById(R.id.conversationWindowFragment)).getConversationView();
    }

    private static ListView rows(ConversationWindowActivity window, final int count) throws Exception {
        final ListView list = (ListView) window.findViewById(R.id.messageList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ConversationWindowActivity window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Touches the title and reads the participant popup: name and (pending)/(left) per row. */
    private String participants(ConversationWindowActivity window) {
        // The title reacts to touch-down and opens the participant popup. Each row adds its name,
        // then the parenthetical when visible, then a semicolon, e.g. "name (pending);".
        window.findViewById(R.id.abConversationTitle).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.conversationList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(text(row, R.id.displayNameText));
            if (row.findViewById(R.id.parentheticalText).getVisibility() == View.VISIBLE)
                names.append(" ").append(text(row, R.id.parentheticalText));
            names.append(";");
        }
        // Dismissing the popup leaves the window as it was before the call.
        popup.dismiss();
        return names.toString();
    }

    @Test
    public void acceptsAnInvitationAndTheGroupOpensUntilClosed() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        ConversationWindowActivity window = accept(bob);
        assertTrue(view(window).isGroupConversation());
        assertEquals(View.VISIBLE, window.findViewById(R.id.abGroupConversationIndicator).getVisibility());
        assertTrue(window.findViewById(R.id.messageComposeText).isEnabled());

        // The id is read while the window still shows the conversation. Closing on bob's side
        // marks the conversation inactive in the database, which is polled instead of the view.
        final int id = view(window).getConversationId();
        bob.conference.close();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !MessengerDatabase.getInstance(app).getConversation(id).isActive();
            }
        });
        // A new window built from the same intent reads the inactive conversation and hides the
        // compose area.
        window = Robolectric.buildActivity(ConversationWindowActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, window.findViewById(R.id.composeLayout).getVisibility());
    }

    @Test
    public void showsParticipantsDecliningInvitedAndJoining() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        OtherUser carol = new OtherUser("carol", "carol123", server.getPort());
        ConversationWindowActivity window = accept(bob);
        // Carol has not answered yet, so she is listed as pending and first in the popup.
        assertEquals("Carol Carter (pending);Bob Baker;Alice Archer;", participants(window));

        // Carol's client must hold the invitation before closing its conference can decline it.
        waitFor(carol, "invite:" + BOB + ":");
        carol.conference.close(); // declines
        final int id = view(window).getConversationId();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A pending count of 0 marks that carol's decline has been processed.
                return MessengerDatabase.getInstance(app).countPending(id) == 0;
            }
        });
        assertEquals("Carol Carter (left);Bob Baker;Alice Archer;", participants(window));

        bob.conference.addUser(CAROL); // invited again
        // Inviting carol again adds a group info row, and the popup then lists her last, pending
        // again.
        ListView list = rows(window, 1);
        assertEquals("Carol Carter was invited", text(row(list, 0), R.id.groupInfoText));
        assertEquals("Bob Baker;Alice Archer;Carol Carter (pending);", participants(window));

        // Joining adds a second info row and drops the pending mark.
        carol.conference.join();
        list = rows(window, 2);
        assertEquals("Carol Carter joined", text(row(list, 1), R.id.groupInfoText));
        assertEquals("Bob Baker;Alice Archer;Carol Carter;", participants(window));

        bob.conference.createMessage().send("from bob", 0);
        rows(window, 3);
        carol.conference.createMessage().send("from carol", 0);
        list = rows(window, 4);
        assertEquals("Bob Baker ", text(row(list, 2), R.id.messageFrom));
        // Rows 2 and 3 come from different participants, and their author labels are drawn in
        // different colours.
        assertFalse(((TextView) row(list, 2).findViewById(R.id.messageFrom)).getCurrentTextColor()
                == ((TextView) row(list, 3).findViewById(R.id.messageFrom)).getCurrentTextColor());
    }

    @Test
    public void fallsBackToTwoWhenSomeoneLeavesAndTellsWhatWasNotDelivered() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        OtherUser carol = new OtherUser("carol", "carol123", server.getPort());
        final ConversationWindowActivity window = accept(bob);
        waitFor(carol, "invite:" + BOB + ":");
        carol.conference.join();
        rows(window, 1);
        carol.session.close(); // offline, still a participant
        ((EditText) window.findViewById(R.id.messageComposeText)).setText("still there?");
        // With carol offline, the send yields alice's row plus an info row naming the participant
        // who did not get it, three rows in all.
        window.findViewById(R.id.sendButton).performClick();
        ListView list = rows(window, 3);
        assertEquals("Your message could not be delivered to Carol Carter", text(row(list, 2), R.id.groupInfoText));

        // With bob gone, only alice and carol remain, so the window becomes a two-way conversation
        // titled after carol and adds a row saying bob left.
        bob.conference.leave();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !view(window).isGroupConversation();
            }
        });
        assertEquals("Carol Carter", text(window, R.id.abConversationTitle));
        list = rows(window, 4);
        assertEquals("Bob Baker left", text(row(list, 3), R.id.groupInfoText));
    }
}
