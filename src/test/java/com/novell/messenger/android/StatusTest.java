/*
 * Drives the status screens under Robolectric with alice logged in and a second user, bob, whose
 * recorded event strings show what alice announced. The helpers poll with waitFor until something
 * appears: an event with a given prefix, a bound service in the status window, or a given toast
 * text. The tests pick a built-in and then a custom status on the main screen, and create, edit
 * and delete custom statuses. The edit screen's result is handed back to the status window with
 * receiveResult, standing in for the framework's delivery. The last test checks that the default
 * status chosen in settings is what a later login announces.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.preferences.MessengerPreferences;
import com.novell.messenger.android.service.CustomStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class StatusTest extends MessengerTestCase {
    /**
     * Alice's distinguished name as it appears inside bob's events, so prefixes such as "status:"
     * + ALICE + ":3/" match her status changes.
     */
    private static final String ALICE = "cn=alice,ou=users,o=example";

    /**
     * Polls until any of bob's events starts with the prefix. The events are copied into an array
     * before each scan, so the loop walks a snapshot while the client may still be adding events.
     */
    private void waitForEvent(final OtherUser bob, final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String event : bob.events.toArray(new String[0]))
                    if (event.startsWith(prefix))
                        return true;
                return false;
            }
        });
    }

    /**
     * Builds and sets up the status window from the intent, then waits until getService returns a
     * service, so later list and menu steps run against a bound window.
     */
    private StatusWindowActivity openStatusWindow(Intent intent) throws Exception {
        final StatusWindowActivity window = Robolectric.buildActivity(StatusWindowActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return window.getService() != null;
            }
        });
        return window;
    }

    private ListView statusList(StatusWindowActivity window) {
        ListView list = (ListView) window.findViewById(R.id.statusWindowFragment);
        // Makes the ListView create its child rows, so getChildAt and performItemClick have views
        // to act on. It runs on each call, so the rows follow the adapter's current contents.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps the quick action of the status row and then the popup item at the position. */
    private void quickAction(StatusWindowActivity window, int item) {
        // Row 0 is the only custom status where this is used. The editsAndDeletesACustomStatus
        // test shows popup item 0 opening the edit screen and item 1 removing the status.
        statusList(window).getChildAt(0).findViewById(R.id.quickActionButton).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
    }

    /**
     * Only the latest toast is compared, so a matching toast that has since been replaced by
     * another does not satisfy the wait.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Alice gains a custom status with code 4 before the main screen opens. The spinner is only
     * indexed once it holds all 5 entries, because the list arrives asynchronously.
     */
    @Test
    public void picksAStatusAndACustomStatusOnTheMainScreen() throws Exception {
        login("alice", "alice123");
        service.getSession().addStatusItem(4, "Lunch", "Back at one");
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        final MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        final StatusSpinner spinner = (StatusSpinner) main.findViewById(R.id.statusSpinner);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return spinner.getAdapter().getCount() == 5;
            }
        });
        // available, away, Lunch, busy, appear offline
        assertEquals(3, ((StatusItem) spinner.getAdapter().getItem(3)).getCode());
        // Fires the selection listener directly for position 3. Bob should then see code 3 with
        // nothing after the slash, since a built-in status carries no custom text.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 3, 3);
        waitForEvent(bob, "status:" + ALICE + ":3/");

        shadowOf(main).clickMenuItem(R.id.menu_status);
        // The started intent is kept and later passed to receiveResult, so the main screen gets
        // the window's result for the request it made.
        Intent started = nextStartedActivity();
        StatusWindowActivity window = openStatusWindow(started);
        ListView list = statusList(window);
        // The window lists only custom statuses, so Lunch is the single row at position 0.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(window.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        waitForEvent(bob, "status:" + ALICE + ":4/Lunch");
        // The auto-reply answering bob's message shows the whole custom status was applied, not
        // just its code and title.
        bob.send(ALICE, "are you there?");
        waitForEvent(bob, "autoreply:" + ALICE + ":Back at one");
    }

    @Test
    public void createsACustomStatusOnlyWithATitle() throws Exception {
        login("alice", "alice123");
        StatusWindowActivity window = openStatusWindow(new Intent(app, StatusWindowActivity.class));
        shadowOf(window).clickMenuItem(R.id.menu_add_custom);
        Intent started = nextStartedActivity();
        StatusEditActivity edit = Robolectric.buildActivity(StatusEditActivity.class, started).setup().get();
        Button save = (Button) edit.findViewById(R.id.button);
        EditText title = (EditText) edit.findViewById(R.id.statusTitle);
        EditText autoReply = (EditText) edit.findViewById(R.id.autoReplyText);
        StatusSpinner type = (StatusSpinner) edit.findViewById(R.id.statusCustomPicker);
        // With no title typed yet, saving is not allowed.
        assertFalse(save.isEnabled());
        // Available carries no auto-reply
        autoReply.setText("Back soon");
        // Position 2 of the picker is Available, which clears and disables the auto-reply field.
        type.setSelection(2);
        type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2);
        assertEquals("", autoReply.getText().toString());
        assertFalse(autoReply.isEnabled());
        assertFalse(save.isEnabled());

        type.setSelection(1);
        type.getOnItemSelectedListener().onItemSelected(type, null, 1, 1);
        title.setText("Out; \"to\"");
        // a keyboard inserts only a part of its text
        title.getText().append(" 'lunch' later", 0, 8);
        autoReply.setText("Back soon");
        // Save becomes enabled once there is a title and the chosen type allows an auto-reply.
        assertTrue(save.isEnabled());
        save.performClick();
        shadowOf(window).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitForToast(window.getString(R.string.adding_status, "Out to lunch"));
        // Position 1 of the picker is stored as code 3, and the new status is first in the raw
        // presence list.
        assertEquals(new StatusItem(3, "Out to lunch", "Back soon"), service.getRawPresenceList().get(0));
        // The window's list reflects the added status without being reopened.
        assertEquals(1, statusList(window).getAdapter().getCount());
    }

    @Test
    public void editsAndDeletesACustomStatus() throws Exception {
        login("alice", "alice123");
        service.getSession().addStatusItem(4, "Lunch", "Back at one");
        StatusWindowActivity window = openStatusWindow(new Intent(app, StatusWindowActivity.class));

        quickAction(window, 0);
        Intent started = nextStartedActivity();
        StatusEditActivity edit = Robolectric.buildActivity(StatusEditActivity.class, started).setup().get();
        // The edit screen opens prefilled with the row's current auto-reply.
        assertEquals("Back at one", ((EditText) edit.findViewById(R.id.autoReplyText)).getText().toString());
        ((EditText) edit.findViewById(R.id.statusTitle)).setText("Long lunch");
        ((EditText) edit.findViewById(R.id.autoReplyText)).setText("Back at two");
        edit.findViewById(R.id.button).performClick();
        shadowOf(window).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitForToast(window.getString(R.string.editing_status, "Long lunch"));
        // The edited item keeps code 4 and replaces both title and auto-reply.
        assertEquals(new StatusItem(4, "Long lunch", "Back at two"), service.getRawPresenceList().get(0));

        // an edit of a status the server does not have is refused with its code
        Intent stale = new Intent().putExtra("custom_status", new CustomStatus(4, "Gone", ""))
                .putExtra("original_custom_status", new CustomStatus(4, "Gone", ""));
        // Hands the window a result whose original and new status both name "Gone", a status the
        // server does not hold. Result code 1 matches what a saved edit returns, so the window
        // attempts the edit and reports the refusal.
        shadowOf(window).receiveResult(new Intent(app, StatusEditActivity.class), 1, stale);
        waitForToast(window.getString(R.string.error_editing_status, "0xd124"));

        // Popup item 1 removes the status directly, with no edit screen in between.
        quickAction(window, 1);
        waitForToast(window.getString(R.string.removed_status, "Long lunch"));
        assertTrue(service.getRawPresenceList().isEmpty());
        // The list is empty afterwards, matching the empty presence list.
        assertEquals(0, statusList(window).getAdapter().getCount());
    }

    /** Opens the account settings from the main screen's menu: the default status list. */
    private ListPreference openDefaultStatus() {
        // Reaches the account settings the way a user would: main menu, settings, then the first
        // header. Each call builds fresh activities, so the second call in the test reads the
        // stored value again rather than a cached preference.
        MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        MessengerPreferences settings = Robolectric.buildActivity(MessengerPreferences.class, nextStartedActivity()).setup().get();
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(0), 0);
        // Runs the header's fragment transaction now, so getFragments already holds the account
        // fragment.
        settings.getFragmentManager().executePendingTransactions();
        PreferenceFragment account = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return (ListPreference) account.findPreference("prefs_list_status");
    }

    /**
     * Logs alice in again on the login screen, which shows her last account, running the main
     * looper all along as a device does, so the screen sees the service connecting before it sees
     * it connected.
     */
    private void loginOnScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.password)).setText("alice123");
        // Only the password is set, because the screen fills in her last account itself.
        login.findViewById(R.id.loginButton).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper until the login screen finishes or 20 seconds pass. A timeout ends
        // the loop and fails the result-code check below instead of hanging the test.
        while (!login.isFinishing() && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void signsInWithTheChosenDefaultStatus() throws Exception {
        login("alice", "alice123");
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        ListPreference status = openDefaultStatus();
        // available, away, busy, appear offline
        assertEquals(4, status.getEntries().length);
        // Calls the change listener with value "2". Its effect shows in two ways: the summary
        // becomes entry 2, and a freshly opened preference reads "2" back.
        status.getOnPreferenceChangeListener().onPreferenceChange(status, "2");
        assertEquals(status.getEntries()[2], status.getSummary());
        assertEquals("2", openDefaultStatus().getValue());

        // The app keeps the presence a server of protocol version 2 remembers, unless it is idle
        // (5); the stand-in is such a server.
        service.setStatus(5, "", "", null);
        waitForEvent(bob, "status:" + ALICE + ":5/");
        // a main screen opened now leaves the idle presence, which its picker lacks, as it is
        Robolectric.buildActivity(MessengerMain.class).setup();
        // Runs whatever the new main screen queued, so any status it would set happens before
        // logout.
        shadowOf(Looper.getMainLooper()).idle();
        service.logout();
        // Bob sees logout as code 1.
        waitForEvent(bob, "status:" + ALICE + ":1/");
        loginOnScreen();
        // The new login announces code 3, the status behind default entry "2", rather than the
        // idle code in force before logout.
        waitForEvent(bob, "status:" + ALICE + ":3/");
    }
}
