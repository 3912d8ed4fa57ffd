/*
 * Drives the conversation window against a live server session, with an OtherUser client on the
 * other side that sends messages and records what it receives. The tests check notifications, the
 * message list, the sending rules, typing events, emoticons and long-press actions. open builds
 * the activity for a contact's conversation id. rows, notification and waitFor(user, event) poll
 * through the inherited waitFor(Callable) until the asynchronous traffic has arrived, so each
 * assertion after them reads a settled state. Every test first logs alice in with the inherited
 * login helper, because contacts and conversations come from that session.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.database.MessengerDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Conversations with bob, a second user at the stand-in server (jobs 21-23, 33, 49-54). */
public class ConversationTest extends MessengerTestCase {
    /**
     * Distinguished names identify users on the server: ALICE is the logged-in account and BOB the
     * one an OtherUser logs in as. Both also appear inside event strings such as "message:" +
     * ALICE + ":text".
     */
    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";

    /**
     * The app reads its settings from the default shared preferences, so tests edit these and
     * commit synchronously before the behaviour under test runs.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the two-way conversation with dn as the contact list does, on the phone screen. */
    private ConversationWindowActivity open(String dn) throws Exception {
        // The activity's extra expects the database conversation id for dn, not the dn itself, so
        // it is looked up first.
        int id = MessengerDatabase.getInstance(app).getConversationId(dn);
        final ConversationWindowActivity activity = Robolectric.buildActivity(ConversationWindowActivity.class,
                new Intent(app, ConversationWindowActivity.class).putExtra("conversationId", id)).setup().get();
        // The activity loads its conversation asynchronously; a visible input view marks that
        // loading is done, and callers rely on this before touching the compose field or the list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.messageInputView).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    /**
     * Waits until the adapter is set and holds exactly count items. A null adapter counts as not
     * ready, and an exact match means a test expecting 2 rows times out if a third has arrived.
     */
    private static ListView rows(ConversationWindowActivity activity, final int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.messageList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    /**
     * Items are the Message objects behind each row, so tests can check type and text without
     * rendering a view.
     */
    private static Message message(ListView list, int position) {
        return (Message) list.getAdapter().getItem(position);
    }

    /**
     * Reads a TextView inside a row built by the adapter; the cast fails if id names a view of
     * another kind.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the other client has recorded event, a string built as kind:sender:payload, e.g.
     * "typing:" + ALICE + ":on".
     */
    private static void waitFor(final OtherUser user, final String event) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return user.got(event);
            }
        });
    }

    /**
     * Setting the text first lets the send button's enabled state follow it; performClick then
     * goes through the same listener a tap would.
     */
    private static void send(ConversationWindowActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageComposeText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /**
     * This conversation's notification is posted under tag BOB with id 0, so a newer message
     * replaces the older one. The wait ends only when the content text equals text, which tells
     * the second message's notification apart from the first.
     */
    private Notification notification(final String text) throws Exception {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(manager).getNotification(BOB, 0);
                return n != null && text.equals(shadowOf(n).getContentText().toString());
            }
        });
        return shadowOf(manager).getNotification(BOB, 0);
    }

    @Test
    public void notifiesAMessageWhileClosedThenShowsTheHistoryByTheSettings() throws Exception {
        // The preference is committed before any message arrives, so both notifications below are
        // built under it.
        prefs().edit().putString("prefs_list_event_vibrate", "1").commit(); // only when silent
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        bob.send(ALICE, "hi alice ;) OK");
        Notification first = notification("hi alice ;) OK");
        // The first message carries the sound NotificationSounds gives for a normal message with
        // true as second argument, and no vibration while the ringer is in normal mode.
        assertEquals(NotificationSounds.uriFor(MessageType.Normal, true), first.sound);
        assertNull(first.vibrate);
        ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // a later message follows "Sound for later messages", here off
        prefs().edit().putBoolean("prefs_sound_message_subsequent", false).commit();
        // With the ringer silent and the later-message sound switched off, this notification
        // vibrates and has no sound.
        bob.send(ALICE, "second");
        Notification second = notification("second");
        assertNotNull(second.vibrate);
        assertNull(second.sound);

        // Opening the conversation removes its notification, which the next lines check.
        ConversationWindowActivity activity = open(BOB);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(BOB, 0));
        ListView list = rows(activity, 2);
        View row = list.getAdapter().getView(0, null, list);
        // The ;) in the first message becomes exactly one ImageSpan in the spanned text of the
        // row.
        Spanned body = (Spanned) ((TextView) row.findViewById(R.id.messageText)).getText();
        assertEquals(1, body.getSpans(0, body.length(), ImageSpan.class).length);
        assertEquals("Bob Baker ", text(row, R.id.messageFrom));
        assertEquals(View.VISIBLE, row.findViewById(R.id.timestampLayout).getVisibility());
        // Rows are built again after the change, because getView with a null convertView reads the
        // current settings.
        prefs().edit().putBoolean("prefs_show_authors_name", false).putBoolean("prefs_show_timestamp", false).commit();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.messageFrom).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.timestampLayout).getVisibility());

        // A message arriving while the window is open goes straight into the list and posts no
        // notification at all.
        bob.send(ALICE, "while open");
        list = rows(activity, 3);
        assertEquals("while open", message(list, 2).getText());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * The session state changes only after the server answers setStatus, so this poll keeps later
     * asserts from seeing the old status.
     */
    private void waitForStatus(final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getSessionState() == status;
            }
        });
    }

    @Test
    public void sendsAMessageOnlyWithTextToAContactOnlineNotAppearingOffline() throws Exception {
        login("alice", "alice123");
        final ConversationWindowActivity activity = open(BOB);
        EditText compose = (EditText) activity.findViewById(R.id.messageComposeText);
        View sendButton = activity.findViewById(R.id.sendButton);
        // Send is disabled while the compose field is empty.
        assertFalse(sendButton.isEnabled());
        // With the contact not yet signed in, the send is refused with an error naming the
        // contact, and the text stays in the field for the retry below.
        send(activity, "anyone?");
        assertEquals(app.getString(R.string.offline_status_sending_error, "Bob Baker"), compose.getError().toString());

        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // Bob's login reaches alice's session as a presence update; the window's contact reaching
        // presence 2 is the point from which a send is expected to succeed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ConversationWindowFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.conversationWindowFragment)).getConversationView().getContact().getPresence() == 2;
            }
        });
        service.setStatus(1, "", "", null); // appear offline
        waitForStatus(1);
        // While alice appears offline, the click is refused with a different error and the text is
        // still kept.
        sendButton.performClick();
        assertEquals(app.getString(R.string.offline_status_error), compose.getError().toString());
        // Restoring status 2 lets the same click send the kept text, and bob receives it as
        // "anyone?".
        service.setStatus(2, "", "", null);
        waitForStatus(2);
        assertTrue(sendButton.isEnabled());
        sendButton.performClick();
        waitFor(bob, "message:" + ALICE + ":anyone?");
        ListView list = rows(activity, 1);
        assertEquals(MessageType.Normal, message(list, 0).getMessageType());
        // A successful send empties the compose field, which disables the button again.
        assertEquals("", compose.getText().toString());
        assertFalse(sendButton.isEnabled());
    }

    @Test
    public void showsAutoRepliesBroadcastsAndAlerts() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // Bob's presence is set to 3 with "in a meeting", and that text comes back as an AutoReply
        // row right after alice's message.
        bob.session.setPresence(3, "busy", "in a meeting");
        ConversationWindowActivity activity = open(BOB);
        send(activity, "lunch?");
        ListView list = rows(activity, 2);
        assertEquals(MessageType.AutoReply, message(list, 1).getMessageType());
        assertEquals("in a meeting", message(list, 1).getText());
        // Each broadcast, system broadcast or alert from the server adds one row. Waiting for 3, 4
        // and 5 rows in turn fixes their order in the list.
        server.sendBroadcast(BOB, "all hands", ALICE);
        list = rows(activity, 3);
        server.sendSystemBroadcast(BOB, "maintenance", ALICE);
        list = rows(activity, 4);
        server.sendAlert(BOB, "fire drill", ALICE);
        list = rows(activity, 5);
        assertEquals(MessageType.Broadcast, message(list, 2).getMessageType());
        assertEquals(MessageType.SystemBroadcast, message(list, 3).getMessageType());
        assertEquals(MessageType.Notification, message(list, 4).getMessageType());
        // A broadcast row labels its author with a suffix, unlike a normal message.
        assertEquals("Bob Baker (broadcast)", text(list.getAdapter().getView(2, null, list), R.id.messageFrom));
        assertEquals("fire drill", message(list, 4).getText());
    }

    @Test
    public void sendsOurTypingAndShowsTheOthers() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        ConversationWindowActivity activity = open(BOB);
        bob.send(ALICE, "hi");
        rows(activity, 1);
        EditText compose = (EditText) activity.findViewById(R.id.messageComposeText);
        // A first character sends bob a typing-on event, and clearing the field sends typing-off.
        compose.setText("h");
        waitFor(bob, "typing:" + ALICE + ":on");
        compose.setText("");
        waitFor(bob, "typing:" + ALICE + ":off");

        // Setting the flag on bob's side appends a TypingEvent row after the message; clearing it
        // later removes that row again.
        bob.conference.setFlagged(true);
        ListView list = rows(activity, 2);
        assertEquals(MessageType.TypingEvent, message(list, 1).getMessageType());
        bob.conference.setFlagged(false);
        final ListView shown = list;
        // Each poll advances the main looper clock by 100 ms, so the delayed removal of the typing
        // row eventually runs. Without idleFor, the count would stay at 2.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // stopped shows 500 ms later
                return shown.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void insertsAnEmoticonAtTheCursor() throws Exception {
        login("alice", "alice123");
        ConversationWindowActivity activity = open(BOB);
        EditText compose = (EditText) activity.findViewById(R.id.messageComposeText);
        compose.setText("hi there");
        // The cursor sits after "hi", so inserting " ;)" at index 2 gives "hi ;) there".
        compose.setSelection(2);
        // The emoticon button reacts to a touch-down event rather than a click, so ACTION_DOWN is
        // dispatched to open the popup.
        activity.findViewById(R.id.emoticonButton).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.winkButton).performClick();
        assertEquals("hi ;) there", compose.getText().toString());
        // Picking an emoticon also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    /** Long-presses the row, checks how many options the dialog offers and picks one. */
    private void pick(ConversationWindowActivity activity, ListView list, int row, int options, int which) {
        // Own messages offer resend, copy and delete, while the other user's offer copy and
        // delete, hence the options count the caller passes.
        list.getAdapter().getView(row, null, list).findViewById(R.id.messageInfoLayout).performLongClick();
        // Idling lets the long press show its dialog fragment before it is looked up by tag; the
        // idle after the item click lets the chosen action run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) findDialog(activity, "message_action_tag").getDialog();
        assertEquals(options, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesResendsAndDeletesAMessage() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        ConversationWindowActivity activity = open(BOB);
        send(activity, "mine");
        waitFor(bob, "message:" + ALICE + ":mine");
        bob.send(ALICE, "theirs");
        ListView list = rows(activity, 2);

        // Row 1 is bob's message; option 0 copies its text to the clipboard and shows a toast.
        pick(activity, list, 1, 2, 0); // theirs: copy, delete
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("theirs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.string_copied_successful), ShadowToast.getTextOfLatestToast());

        // Clearing bob's recorded events makes the wait below match the resent message, not the
        // first delivery of "mine".
        bob.events.clear();
        pick(activity, list, 0, 3, 0); // mine: resend, copy, delete
        waitFor(bob, "message:" + ALICE + ":mine");
        // The resend appends a new row, so the list grows to 3: mine, theirs, mine.
        list = rows(activity, 3);

        // Option 1 on bob's row deletes it, leaving the original and the resent "mine" as the two
        // remaining rows.
        pick(activity, list, 1, 2, 1);
        list = rows(activity, 2);
        assertEquals("mine", message(list, 1).getText());
    }
}
