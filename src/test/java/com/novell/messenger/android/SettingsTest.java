/*
 * Tests the settings screens and the login-related flows around them through the real activities
 * under Robolectric. openSettings clicks the main menu's settings item, builds the preferences
 * activity from the started intent, opens the header at a position and returns the fragment shown.
 * change and click call a preference's own listeners directly instead of simulating taps. Service
 * commands that screens start are replayed on the test's service by runStartedServiceCommand.
 * manage pushes a managed configuration through the restrictions manager and runs the
 * configuration service that its broadcast starts.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.passcode.MessengerPasscodeManageActivity;
import com.novell.messenger.android.preferences.MessengerPreferences;
import com.novell.messenger.android.service.MDMConfigService;
import com.novell.messenger.android.service.NMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class SettingsTest extends MessengerTestCase {
    private static final String ALICE = "cn=alice,ou=users,o=example";

    /** Opens the settings from the main screen's menu, then the screen of the header at the position. */
    private PreferenceFragment openSettings(MessengerMain main, int header) {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The preferences activity is built from the intent the menu click started, so it gets
        // whatever extras the main screen set.
        MessengerPreferences settings = Robolectric.buildActivity(MessengerPreferences.class, nextStartedActivity()).setup().get();
        // Header positions as the tests use them: 0 account, 1 general, 2 alerts, 3 history, 4
        // passcode, 5 help.
        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(header), header);
        // Pending fragment transactions are run so the header's fragment is attached before it is
        // read.
        settings.getFragmentManager().executePendingTransactions();
        // The first fragment the manager holds is taken to be the header's screen.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private MessengerMain openMain() {
        return Robolectric.buildActivity(MessengerMain.class).setup().get();
    }

    /** A change the user makes to the preference, as its listener sees it. */
    private static boolean change(Preference preference, Object value) {
        // Returns whether the listener accepts the value; the preference itself is not updated
        // here, so a caller sets the value when this returns true.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void click(Preference preference) {
        // The listener's return value is ignored.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitForMessages(final String text, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MessengerDatabase.getInstance(app).searchMessages(text).size() == count;
            }
        });
    }

    private Intent lastStartedService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The most recently started service intent; callers check its component and extras.
        return started.get(started.size() - 1);
    }

    /** Runs the service command that a screen started, as the system would. */
    private void runStartedServiceCommand() {
        // Idling first lets a queued service start happen before the last started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = lastStartedService();
        assertEquals(NMService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("command"));
        // The command is run on the test's service directly, with start id 1.
        service.onStartCommand(started, 0, 1);
    }

    private ActivityController<MessengerPasscodeManageActivity> openPasscodeScreen() {
        Intent started = nextStartedActivity();
        assertEquals(MessengerPasscodeManageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MessengerPasscodeManageActivity.class, started).setup();
    }

    /** Types the passcodes one after another into the passcode screen. */
    private void enter(Activity passcode, String... codes) {
        for (String code : codes) {
            ((EditText) passcode.findViewById(R.id.passcode_input)).setText(code);
            passcode.findViewById(R.id.passcode_ok).performClick();
        }
    }

    /**
     * Taps Login, trusting the server's certificate when asked, and runs the main looper all along
     * as a device does, so the screen sees the service connecting before it sees it connected.
     */
    private void submit(LoginActivity login) {
        login.findViewById(R.id.loginButton).performClick();
        // Loops for at most 20 seconds until the login activity finishes, idling the main looper
        // on each turn.
        long end = System.currentTimeMillis() + 20000;
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any ERROR_DF dialog that shows up is accepted with a positive click, which is how
            // the server's certificate gets trusted.
            if (findDialog(login, "ERROR_DF") != null)
                login.onPositiveClick(findDialog(login, "ERROR_DF"), 7);
        }
        // A finished login is expected to set result code 1.
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void opensTheSettingsScreensFromTheMainMenu() throws Exception {
        login("alice", "alice123");
        MessengerMain main = openMain();
        // account, general, alerts, history, passcode (help has no preferences)
        String[] keys = {"sign_out", "prefs_show_timestamp", "prefs_list_event_vibrate", "prefs_list_event_history",
                "change_passcode"};
        // Each key belongs to the screen at the same header position, so the loop opens all five
        // headers and checks one preference on each.
        for (int header = 0; header < keys.length; header++)
            assertNotNull(keys[header], openSettings(main, header).findPreference(keys[header]));
        // By default the alerts screen's vibrate summary reads the "never" string.
        assertEquals(app.getString(R.string.prefs_never), openSettings(main, 2).findPreference("prefs_list_event_vibrate").getSummary());
        // only the fragments the headers name may be shown
        try {
            // Asking for a fragment class that no header lists must throw
            // IllegalArgumentException; reaching the next line fails the test.
            Robolectric.buildActivity(MessengerPreferences.class, new Intent(app, MessengerPreferences.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "android.preference.PreferenceFragment")).setup();
            throw new AssertionError("an unlisted fragment was shown");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void showsTheAccountAndSignsOut() throws Exception {
        login("alice", "alice123");
        ActivityController<MessengerMain> main = Robolectric.buildActivity(MessengerMain.class).setup();
        PreferenceFragment account = openSettings(main.get(), 0);
        // The main activity is paused during sign-out and resumed afterwards, so it reacts to the
        // sign-out as it comes back.
        main.pause();
        assertEquals("alice", account.findPreference("user_id").getSummary());
        assertEquals("127.0.0.1", account.findPreference("server_url").getSummary());
        assertEquals(String.valueOf(server.getPort()), account.findPreference("server_port").getSummary());
        click(account.findPreference("sign_out"));
        // Sign-out starts the service with a command, which is run here by hand.
        runStartedServiceCommand();
        assertFalse(service.isConnected());
        main.resume();
        // After resuming, the main screen starts the login activity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // back to the settings: Account opens and says so
        waitFor(new Callable<Boolean>() {
            // Once the account id is -1, the account screen shows "not signed in" and disables
            // sign out.
            public Boolean call() {
                return NMService.getAccountId() == -1;
            }
        });
        account = openSettings(main.get(), 0);
        assertEquals(app.getString(R.string.not_signed_in), account.findPreference("user_id").getSummary());
        assertFalse(account.findPreference("sign_out").isEnabled());
    }

    @Test
    public void screensFollowTheDisplaySettings() throws Exception {
        login("alice", "alice123");
        final OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        PreferenceFragment general = openSettings(openMain(), 1);
        ((CheckBoxPreference) general.findPreference("prefs_show_timestamp")).setChecked(false);
        ((CheckBoxPreference) general.findPreference("prefs_enter_sends")).setChecked(true);

        int id = MessengerDatabase.getInstance(app).getConversationId("cn=bob,ou=users,o=example");
        final ConversationWindowActivity conversation = Robolectric.buildActivity(ConversationWindowActivity.class,
                new Intent(app, ConversationWindowActivity.class).putExtra("conversationId", id)).setup().get();
        final ListView list = (ListView) conversation.findViewById(R.id.messageList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return conversation.findViewById(R.id.messageInputView).getVisibility() == View.VISIBLE;
            }
        });
        EditText text = (EditText) conversation.findViewById(R.id.messageComposeText);
        text.setText("sent with enter");
        // Enter sends the text because of the preference; the wait needs both Bob's receipt and a
        // single row in the list.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.got("message:" + ALICE + ":sent with enter") && list.getAdapter().getCount() == 1;
            }
        });
        // Populating the list builds its child views, so the first row's timestamp layout can be
        // checked.
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.timestampLayout).getVisibility());
    }

    @Test
    public void keepsHistoryByThePolicyAndDeletesItAll() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        MessengerMain main = openMain();
        PreferenceFragment history = openSettings(main, 3);
        ListPreference policy = (ListPreference) history.findPreference("prefs_list_event_history");
        assertEquals(app.getString(R.string.prefs_never), policy.getSummary());
        // The value is stored only if the listener accepts it, as happens with a user's change.
        if (change(policy, "0"))
            policy.setValue("0");
        // Policy "0" gives the "always" summary.
        assertEquals(app.getString(R.string.prefs_history_always), policy.getSummary());
        bob.send(ALICE, "first");
        waitForMessages("first", 1);
        // the policy applies when the user signs out
        service.logout();
        // Under policy "0", signing out removes Bob's message from the local history.
        waitForMessages("first", 0);

        login("alice", "alice123");
        bob.send(ALICE, "second");
        waitForMessages("second", 1);
        // Delete all asks for confirmation; the positive button starts a service command, run by
        // hand, that removes the stored message.
        click(history.findPreference("prefs_list_event_history_delete_all"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServiceCommand();
        waitForMessages("second", 0);

        // a user the server does not let remove history can't change it
        service.logout();
        login("carol", "carol123");
        Preference screen = openSettings(main, 3).findPreference("history_preferencescreen");
        // For Carol the history screen is disabled and its summary reads the admin-disabled
        // string.
        assertFalse(screen.isEnabled());
        assertEquals(app.getString(R.string.prefs_admin_disabled), screen.getSummary());
    }

    @Test
    public void showsTheHelpPage() throws Exception {
        login("alice", "alice123");
        PreferenceFragment help = openSettings(openMain(), 5);
        // The help fragment loads a fixed help page into its web view.
        WebView page = (WebView) help.getView().findViewById(R.id.webViewhelper);
        assertEquals("http://www.help.example/en-us/documentation/messenger30/mobile_help/#_help",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void turnsThePasscodeOnChangesItAndTurnsItOff() throws Exception {
        login("alice", "alice123");
        PreferenceFragment passcode = openSettings(openMain(), 4);
        CheckBoxPreference onOff = (CheckBoxPreference) passcode.findPreference("turn_passcode_on_off");
        Preference change = passcode.findPreference("change_passcode");
        // Change passcode stays disabled while the passcode is off.
        assertFalse(change.isEnabled());

        // Turning the passcode on opens the passcode screen for a new code and its confirmation.
        change(onOff, true);
        Activity screen = openPasscodeScreen().get();
        // A mismatched confirmation shows the mismatch toast and keeps the screen open; the
        // matching pair then ends it with RESULT_OK.
        enter(screen, "1234", "1243");
        waitForToast(app.getString(R.string.passcode_mismatch));
        enter(screen, "1234", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is handed to the fragment by hand with request code 0; after that the box is
        // checked and change is enabled.
        passcode.onActivityResult(0, Activity.RESULT_OK, null);
        waitForToast(app.getString(R.string.passcode_set));
        assertTrue(onOff.isChecked());
        assertTrue(change.isEnabled());

        click(change);
        screen = openPasscodeScreen().get();
        // A wrong current code shows the wrong-passcode toast; then the current code followed by
        // the new code twice changes it to 5678.
        enter(screen, "0000");
        waitForToast(app.getString(R.string.wrong_passcode));
        enter(screen, "1234", "5678", "5678");
        assertTrue(screen.isFinishing());
        assertEquals("5678", MessengerPreferences.getPasscode(app));

        // Turning the passcode off asks for the current code; request code 1 then clears the box
        // and the saved passcode.
        change(onOff, false);
        enter(openPasscodeScreen().get(), "5678");
        passcode.onActivityResult(1, Activity.RESULT_OK, null);
        assertFalse(onOff.isChecked());
        assertFalse(MessengerPreferences.hasPasscode(app));
    }

    @Test
    public void asksForThePasscodeAtStartUntilTooManyWrongOnesLockItOut() throws Exception {
        // The passcode is saved while nobody is logged in, so start shows the login screen and
        // then the passcode screen.
        MessengerPreferences.savePasscode(app, "1234");
        ActivityController<MessengerMain> main = Robolectric.buildActivity(MessengerMain.class).setup();
        nextStartedActivity(); // the login screen, as nobody is logged in
        ActivityController<MessengerPasscodeManageActivity> unlocking = openPasscodeScreen();
        enter(unlocking.get(), "0000");
        waitForToast(app.getString(R.string.wrong_passcode));
        assertFalse(unlocking.get().isFinishing());
        enter(unlocking.get(), "1234");
        assertTrue(unlocking.get().isFinishing());

        // the app goes to the background and comes back
        unlocking.pause().stop();
        // Stopping both activities and restarting the main one makes the app ask for the passcode
        // again.
        main.pause().stop().restart();
        // These five wrong codes in a row lock the app out and send it to the login screen.
        enter(openPasscodeScreen().get(), "1", "2", "3", "4", "5");
        assertTrue(MessengerPreferences.isLockedOut(app));
        Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // a fresh login lifts the lockout and drops the passcode
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.loginName)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice123");
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
        // A successful login clears both the lockout and the saved passcode.
        submit(login);
        assertFalse(MessengerPreferences.isLockedOut(app));
        assertFalse(MessengerPreferences.hasPasscode(app));
    }

    /** Sets the managed configuration as a device-management system does, which starts the app's service. */
    private void manage(String user, String locked) {
        Bundle config = new Bundle();
        // Every value is a string, the port included; the password is the user name with "123"
        // appended.
        config.putString("server", "127.0.0.1");
        config.putString("port", String.valueOf(server.getPort()));
        config.putString("username", user);
        config.putString("password", user + "123");
        // configLocked "false" leaves the fields editable, while null locks them.
        config.putString("configLocked", locked);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
        // The broadcast makes the app start its configuration service; the test builds that
        // service from the last started intent and runs its command.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MDMConfigService.class, lastStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managedConfigurationFillsAndLocksTheLoginScreen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen must be bound to the service before the configuration arrives.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.getService() != null;
            }
        });
        EditText user = (EditText) login.findViewById(R.id.loginName);
        manage("alice", "false");
        assertEquals("alice", user.getText().toString());
        assertEquals(String.valueOf(server.getPort()), ((EditText) login.findViewById(R.id.port)).getText().toString());
        assertTrue(user.isEnabled());

        manage("alice", null);
        assertFalse(user.isEnabled());
        assertFalse(login.findViewById(R.id.password).isEnabled());
        assertFalse(login.findViewById(R.id.address).isEnabled());
        // With the configuration locked, the save-password box is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.savePasswordCB).getVisibility());
        submit(login);
        assertTrue(service.isConnected());

        // another managed account signs the current one out
        manage("bob", null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.isConnected();
            }
        });
    }
}
