/*
 * Checks the login screen that the main screen opens when no account is logged in, against the
 * test server. openLogin catches the started intent and builds the LoginActivity from it. fill,
 * click and clickAndTrust drive the form; waitForDialog, press and error handle the dialogs the
 * screen shows under fixed tags. waitUntilFinished and logout mark the end of one login, so the
 * same test can log in again. The certificate is trusted once per server, so later logins in one
 * test skip that dialog.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.novell.messenger.android.database.AccountSettings;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.NMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

public class LoginTest extends MessengerTestCase {
    /**
     * Main screen from the last openLogin, kept so backLeavesTheApp can deliver the login result
     * to it.
     */
    private MessengerMain main;

    private LoginActivity openLogin() throws Exception {
        // Without a logged-in account, the main screen starts the login screen by itself, and the
        // test catches that intent.
        main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    private void fill(LoginActivity login, String user, String password) {
        fill(login, user, password, server.getPort());
    }

    /**
     * Fills the form with the local address; the short overload uses the test server's port.
     */
    private void fill(LoginActivity login, String user, String password, int port) {
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(port));
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog with this id (7 certificate, 6 error) under the tag ERROR_DF. */
    private DialogFragment waitForDialog(final LoginActivity login, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Several dialogs share the ERROR_DF tag, so the dialog_id argument tells which
                // one is showing.
                DialogFragment dialog = findDialog(login, "ERROR_DF");
                return dialog != null && dialog.getArguments().getInt("dialog_id") == id;
            }
        });
        return findDialog(login, "ERROR_DF");
    }

    /** Presses a button of the dialog as the user would and waits until it is gone. */
    private void press(final LoginActivity login, final String tag, int button) throws Exception {
        final DialogFragment dialog = findDialog(login, tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the tag no longer resolves to this instance, which also covers a new
                // dialog taking its place under the same tag.
                return findDialog(login, tag) != dialog;
            }
        });
    }

    private static void click(LoginActivity login) {
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in from the screen, trusting the server's certificate when asked. */
    private void clickAndTrust(LoginActivity login) throws Exception {
        click(login);
        // The first login to this server asks about its certificate; the positive button trusts it
        // and the login continues.
        waitForDialog(login, 7);
        press(login, "ERROR_DF", DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the error dialog that comes; the dialog is closed with OK. */
    private String error(LoginActivity login) throws Exception {
        String message = waitForDialog(login, 6).getArguments().getString("message");
        press(login, "ERROR_DF", DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private void waitUntilFinished(final LoginActivity login) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // A successful login finishes with result code 1, unlike the 3 that Back returns.
        assertEquals(1, shadowOf(login).getResultCode());
    }

    private void logout() throws Exception {
        service.logout();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An account id of -1 means no account is logged in, so the next openLogin gets
                // the login screen again.
                return NMService.getAccountId() == -1;
            }
        });
    }

    @Test
    public void logsInAfterTrustingTheServerCertificate() throws Exception {
        LoginActivity login = openLogin();
        fill(login, "alice", "alice123");
        clickAndTrust(login);
        waitUntilFinished(login);
        assertTrue(service.isConnected());
        MessengerDatabase db = MessengerDatabase.getInstance(app);
        assertEquals("alice", db.getLastAccount().getUserName());
        // The user's own contact has presence 2 right after login.
        assertEquals(2, db.getContactById(db.getActiveContactId()).getPresence());

        // the next login asks nothing: the certificate is kept for this server
        logout();
        LoginActivity next = openLogin();
        assertEquals("alice", text(next, R.id.loginName));
        assertEquals(String.valueOf(server.getPort()), text(next, R.id.port));
        fill(next, "alice", "alice123");
        click(next);
        waitUntilFinished(next);
        // No certificate dialog came this time.
        assertNull(findDialog(next, "ERROR_DF"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void aWideScreenGetsTheWideForm() throws Exception {
        LoginActivity login = openLogin();
        // On a wide screen, the first child inside the scroll view is a FrameLayout, the root of
        // the wide form.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(scroll.getChildAt(0) instanceof FrameLayout);
        fill(login, "alice", "alice123");
        clickAndTrust(login);
        waitUntilFinished(login);
    }

    @Test
    public void anEmptyFieldKeepsTheLoginButtonDisabled() throws Exception {
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.loginButton);
        assertFalse(button.isEnabled());
        fill(login, "alice", "alice123");
        assertTrue(button.isEnabled());
        // Each field in turn: emptying it disables the button, and restoring its value enables it
        // again.
        for (int id : new int[] {R.id.loginName, R.id.password, R.id.address, R.id.port}) {
            EditText field = (EditText) login.findViewById(id);
            String value = field.getText().toString();
            field.setText("");
            assertFalse(button.isEnabled());
            field.setText(value);
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void failedLoginsSayWhy() throws Exception {
        LoginActivity login = openLogin();
        fill(login, "alice", "wrong");
        // The first attempt trusts the certificate, so the later attempts in this test go straight
        // to their error dialogs.
        clickAndTrust(login);
        assertEquals(login.getString(R.string.invalid_credentials), error(login));

        // dave's account is refused for mobile access, which has its own message.
        fill(login, "dave", "dave123");
        click(login);
        assertEquals(login.getString(R.string.modbile_access_disabled), error(login));

        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        fill(login, "alice", "alice123", closed.getLocalPort());
        click(login);
        assertEquals(login.getString(R.string.login_failed), error(login));

        // A login to port 65535 fails with the same generic message.
        fill(login, "alice", "alice123", 65535);
        click(login);
        assertEquals(login.getString(R.string.login_failed), error(login));
        // After these failures the service is disconnected, and the screen stays open with the
        // button usable.
        assertFalse(service.isConnected());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void cancelsALoginInProgress() throws Exception {
        // a server that takes the connection and never answers
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final LoginActivity login = openLogin();
        fill(login, "alice", "alice123", silent.getLocalPort());
        click(login);
        // Waits until the service reports the attempt and the connecting dialog is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.isLoggingIn() && findDialog(login, "CONNECTING_DF") != null;
            }
        });
        // Back leaves the dialog open: only Cancel ends the attempt
        findDialog(login, "CONNECTING_DF").getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(findDialog(login, "CONNECTING_DF").getDialog().isShowing());
        // Cancel closes the dialog and enables the login button again.
        press(login, "CONNECTING_DF", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        // the abandoned attempt fails later and reports nothing
        silent.close();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.isLoggingIn();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled attempt's later failure shows no error and does not close the screen.
        assertNull(findDialog(login, "ERROR_DF"));
        assertFalse(login.isFinishing());
        assertFalse(service.isConnected());
    }

    @Test
    public void remembersThePasswordOnlyWhereTheServerAllows() throws Exception {
        LoginActivity login = openLogin();
        fill(login, "alice", "alice123");
        ((CheckBox) login.findViewById(R.id.savePasswordCB)).setChecked(true);
        clickAndTrust(login);
        waitUntilFinished(login);
        logout();

        login = openLogin();
        CheckBox save = (CheckBox) login.findViewById(R.id.savePasswordCB);
        // The saved password is filled in and the box stays ticked.
        assertEquals("alice123", text(login, R.id.password));
        assertTrue(save.isChecked());
        // unticking forgets the stored password at once, and an unticked login stores none
        save.performClick();
        // Unticking clears the stored password in the database at once, before any new login.
        assertEquals("", MessengerDatabase.getInstance(app).getLastAccount().getPassword());
        click(login);
        waitUntilFinished(login);
        logout();
        login = openLogin();
        assertEquals("", text(login, R.id.password));

        // carol's server policy forbids it: nothing is stored and the box is gone
        fill(login, "carol", "carol123");
        click(login);
        waitUntilFinished(login);
        // Carol's login leaves her as the last account, with an empty stored password.
        AccountSettings account = MessengerDatabase.getInstance(app).getLastAccount();
        assertEquals("carol", account.getUserName());
        assertEquals("", account.getPassword());
        logout();
        login = openLogin();
        assertEquals("", text(login, R.id.password));
        // The box is made INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.savePasswordCB).getVisibility());
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        LoginActivity login = openLogin();
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // Back finishes the login screen with result 3; handing that result to the main screen
        // makes it finish too.
        assertEquals(3, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 3, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void followsALoginTheServiceRunsByItself() throws Exception {
        // This socket accepts the connection but never answers, so the service's login stays
        // pending until it is closed.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final LoginActivity login = openLogin();
        // e.g. an auto-login: the screen shows that the service is connecting
        service.loginAsync("alice", "alice123", "", "127.0.0.1", silent.getLocalPort(), 0,
                new ResultCallback<Integer>(null) {
                    public void onSuccess(Integer value) {
                    }

                    public void onError(int what, Throwable e) {
                    }
                });
        // The login screen shows the connecting dialog even for a login the screen did not start.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findDialog(login, "CONNECTING_DF") != null;
            }
        });
        // Closing the socket fails the attempt; the dialog goes away and the screen stays open.
        silent.close();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findDialog(login, "CONNECTING_DF") == null;
            }
        });
        assertFalse(login.isFinishing());

        // once the service is logged in the screen closes by itself
        login("alice", "alice123");
        // The login started through the service closes the screen with result code 1, which
        // waitUntilFinished asserts.
        waitUntilFinished(login);
    }
}
