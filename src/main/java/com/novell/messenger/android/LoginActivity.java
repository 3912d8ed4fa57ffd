/*
 * Login screen that collects user name, password, server address and port and starts an
 * asynchronous login through the bound service. onCreate picks a layout by screen size, fills the
 * fields from saved state or the last stored account, and wires the save-password box, the login
 * button and the text watchers. Once the service is bound, onLoggedIn registers for service-state
 * changes and lays managed-configuration values over the fields. performLogin shows a connecting
 * dialog and hands a LoginCallback to the service. A successful login, or a connected session
 * reported by the service, sets result 1 and finishes; back press or service stop sets result 3.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.novell.messenger.MessengerException;
import com.novell.messenger.android.database.AccountSettings;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.preferences.MessengerPreferences;
import com.novell.messenger.android.util.AvatarHelper;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * The Login screen activity on Phone or Tablet
 * Displays the Login UI for user to login to chat Server
 */
public class LoginActivity extends BaseActivity implements DialogListener, ServiceStatus.Listener {
    private EditText usernameField;
    private EditText passwordField;
    private EditText addressField;
    private EditText portField;
    private Button loginButton;
    private CheckBox savePasswordCheckBox;
    /**
     * Empty means no key. It is restored from saved state or the last account's getName, cleared
     * whenever the user name or address text changes, and passed unchanged to loginAsync.
     */
    private String dnKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectLayout();
        initialize(savedInstanceState);
        showBumpedMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //preserve state
        outState.putString("username", AvatarHelper.getText(usernameField));
        // The typed password is also kept in the saved bundle. restoreState reads back these same
        // keys.
        outState.putString("password", AvatarHelper.getText(passwordField));
        outState.putString("address", AvatarHelper.getText(addressField));
        outState.putString("port", AvatarHelper.getText(portField));
        outState.putBoolean("savepwd", savePasswordCheckBox.isChecked());
        outState.putString("dnKey", dnKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onLoggedIn() {
        // The base class's handling runs first.
        super.onLoggedIn();

        // After login the fields are refilled from the managed configuration and the login
        // button state is recomputed.
        ServiceStatus.register(this);
        populateFields();
        updateLoginButton();
    }

    @Override
    protected void onPause() {
        // onLoggedIn registers again after the next bind in onResume.
        ServiceStatus.unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finishWithoutLogin();
    }

    @Override
    public void onPositiveClick(DialogFragment fragment, int requestId) {

        // Request 7 is the certificate dialog from showCertificateDialog. Request 6 is the error
        // dialog from showErrorDialog, whose OK needs no action here.
        switch (requestId) {
            case 7:
                fragment.dismiss();
                // The leaf certificate that showCertificateDialog put in the dialog's arguments is
                // accepted, and login is retried with the current field values.
                X509Certificate cert = (X509Certificate) fragment.getArguments().getSerializable("certificate");
                getService().acceptCertificate(cert);
                attemptLogin();
                break;

            case 6:
                break;

            default:
                super.onPositiveClick(fragment, requestId);
                break;
        }
    }

    @Override
    public void onNegativeClick(DialogFragment fragment, int requestId) {
        switch (requestId) {
            // Declining the certificate closes the connecting dialog and recomputes the button
            // from the fields.
            case 7:
                dismissConnectingDialog();
                fragment.dismiss();
                updateLoginButton();
                break;
            // Request 5 cancels the service's pending connect.
            case 5:
                getService().cancelConnect();
                fragment.dismiss();
                updateLoginButton();
                break;
            default:
                super.onNegativeClick(fragment, requestId);
                break;
        }
    }

    @Override
    public void onUpdated(long id) {
    }

    protected void clearDnKey() {
        dnKey = "";
    }

    protected void updateLoginButton() {
        // Only non-emptiness is checked. For example, a port of "0" enables the button, and
        // getPort rejects it at login time.
        if (isServiceBound() && usernameField.length() != 0 && passwordField.length() != 0 &&
                addressField.length() != 0 && portField.length() != 0)
            loginButton.setEnabled(true);
        else
            loginButton.setEnabled(false);
    }

    protected void showConnectingDialog() {
        // The tag lookup keeps repeated calls from stacking a second connecting dialog.
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("CONNECTING_DF");

        if (fragment == null) {
            ProgressDialogFragment.newInstance(-1, -1,
                    getResources().getString(R.string.connecting)).
                    show(getSupportFragmentManager(), "CONNECTING_DF");
        }
    }

    public void finishWithoutLogin() {
        // Result 3 is what back press and service stop return.
        setResult(3);
        finish();
    }

    public void onLoginSuccess() {
        // Closes the dialog, re-enables the button and returns result 1, the same result the login
        // callback sets.
        dismissConnectingDialog();
        loginButton.setEnabled(true);
        setResult(1);
        finish();
    }

    @Override
    public void onServiceStateChanged() {
        //dismiss the connecting dialog once the service is no longer connecting
        if (isConnectingDialogShowing())
            if (!getService().isLoggingIn())
                dismissConnectingDialog();

        // Any connected session finishes the screen with result 1, even one not started from this
        // screen. Otherwise a reconnect or login in progress brings up the connecting dialog if it
        // is not already shown.
        if ((getService().getSession() != null) &&
                (getService().isConnected())) {
            setResult(1);
            finish();
        } else {
            if (getService().isReconnecting() || getService().isLoggingIn())
                showConnectingDialog();
        }
    }

    @Override
    public void onServiceStopped() {
        // Stopping the service ends the screen the same way as pressing back.
        finishWithoutLogin();
    }

    protected void refreshFields() {
        // The boolean from populateFields is discarded here.
        populateFields();
    }


    /**
     * Populate Text boxes with the managed configuration's details.
     *
     * @return boolean to indicate if user credentials are loaded into the
     * screen fields or not!
     */
    private boolean populateFields() {
        // This becomes true whenever a configuration exists, even if all its values are empty.
        boolean credentialsloaded = false;
        MdmConfig config = SessionHolder.getInstance().getConfig();

        // Without a managed configuration every field stays editable.
        if (config != null) {
            boolean addressloaded = false;
            boolean portloaded = false;
            boolean usernameloaded = false;
            boolean passwordloaded = false;
            boolean configLocked = false;

            String address = config.getServer();

            if (!TextUtils.isEmpty(address)) {
                addressloaded = true;
            }

            // A field is overwritten only when the configured value is non-empty, so empty
            // configured values keep what the user typed.
            if (addressloaded) {
                addressField.setText(address);
            }

            String port = config.getPort();

            if (!TextUtils.isEmpty(port)) {
                portloaded = true;
            }

            if (portloaded) {
                portField.setText(port);
            }

            String username = config.getUsername();

            if (!TextUtils.isEmpty(username)) {
                usernameloaded = true;
            }

            if (usernameloaded) {
                String field = usernameField.getText().toString();

                // When the configured name differs from a non-empty typed name, the password is
                // blanked so it is not kept for another user. For example, typed "a" and
                // configured "b" empties the password, which a configured password may then
                // refill.
                if (!TextUtils.isEmpty(field) && !username.contentEquals(field)) {
                    passwordField.setText("");
                }

                // This setText runs the dnKey watcher, so refilling from the configuration clears
                // dnKey.
                usernameField.setText(username);
            }

            String password = config.getPassword();

            if (!TextUtils.isEmpty(password)) {
                passwordloaded = true;
            }

            if (passwordloaded) {
                passwordField.setText(password);
            }

            configLocked = config.isConfigLocked();

            // A locked configuration locks only the fields it filled, e.g. a locked configuration
            // without a password leaves the password field editable.
            addressField.setEnabled(!addressloaded || !configLocked);
            portField.setEnabled(!portloaded || !configLocked);
            usernameField.setEnabled(!usernameloaded || !configLocked);
            passwordField.setEnabled(!passwordloaded || !configLocked);

            // A password from a locked configuration must not be saved, so the option is unchecked
            // and removed from the layout.
            if (passwordloaded && configLocked) {
                savePasswordCheckBox.setChecked(false);
                savePasswordCheckBox.setVisibility(View.GONE);
            }

            credentialsloaded = true;
        } else {
            // Without a configuration, all four fields are enabled again, undoing any locks a
            // previous call applied.
            usernameField.setEnabled(true);
            addressField.setEnabled(true);
            passwordField.setEnabled(true);
            portField.setEnabled(true);
        }

        return credentialsloaded;
    }


    private int getPort() {
        // Empty or non-numeric text throws NumberFormatException; only 1 to 65535 is accepted, so
        // 0 is rejected. attemptLogin catches both cases.
        int portNumber = Integer.parseInt(AvatarHelper.getText(portField));

        if (portNumber <= 0 || portNumber > 65535) {
            throw new IllegalArgumentException("Bad port value specified");
        }

        return portNumber;
    }

    private void showErrorDialog(int title, String message) {
        // Request id 6 makes onPositiveClick take no action. This dialog and the certificate
        // dialog share the ERROR_DF tag.
        AlertDialogFragment.newInstance(-1, 6, -1, title, message, R.string.ok, -1)
                .show(getSupportFragmentManager(), "ERROR_DF");
    }

    public void showCertificateDialog(MessengerException me, String host) {
        // Request id 7 routes Continue and Cancel to the certificate branches of the click
        // handlers.
        AlertDialogFragment adf = AlertDialogFragment.newInstance(
                -1,
                7,
                -1,
                R.string.untrusted_certificate,
                getString(R.string.untrusted_certificate_message, host),
                R.string.continue_label,
                R.string.cancel);

        // The first certificate in the chain is stored in the dialog's arguments, so
        // onPositiveClick can read it back from the fragment.
        adf.getArguments().putSerializable("certificate", me.getCertificateChain()[0]);
        adf.show(getSupportFragmentManager(), "ERROR_DF");
    }

    public void onLoginError(int reason, Throwable cause) {
        // The branches are checked in order. A MessengerException wrapped as the cause opens the
        // certificate dialog for the address currently typed. A bare SSLException shows the SSL
        // message. Anything else shows an error chosen by reason code.
        if (cause != null && cause.getCause() instanceof MessengerException) {
            MessengerException me = (MessengerException) cause.getCause();
            showCertificateDialog(me, getAddress());
        } else if (cause != null && cause instanceof SSLException) {
            showErrorDialog(R.string.error, getString(R.string.errorMsgSSLException));
        } else {
            String errorMessage = getString(R.string.login_failed);

            // 53551 and 53577 give the invalid-credentials text and 53602 the mobile-access text.
            // Any other code, including the -1 from attemptLogin, keeps the generic login-failed
            // text.
            switch (reason) {
                case 53551:
                case 53577:
                    errorMessage = getString(R.string.invalid_credentials);
                    break;
                case 53602:
                    errorMessage = getString(R.string.modbile_access_disabled);
            }

            showErrorDialog(R.string.error, errorMessage);
        }
    }

    protected void performLogin(String username, String password, String dnKey, String server, int port, int savePassword) {
        // With no service only a log line is written; the button and the dialog are left as they
        // are.
        if (getService() == null) {
            Log.d("LoginDialogFragment", "NMService was null cannot perform login");
        } else {
            // Disabled so a second tap can't start another login while one is pending; the
            // callbacks re-enable it through updateLoginButton.
            loginButton.setEnabled(false);
            showConnectingDialog();

            getService().loginAsync(
                    username,
                    password,
                    dnKey,
                    server,
                    port,
                    savePassword,
                    new LoginCallback(getCallbackFragment()));
        }
    }

    private boolean isConnectingDialogShowing() {
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("CONNECTING_DF");
        // A dialog that is already being removed counts as not showing.
        return ((fragment != null) && (!fragment.isRemoving()));
    }

    private void dismissConnectingDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("CONNECTING_DF");

        if ((fragment != null) && (!fragment.isRemoving())) {
            // dismissAllowingStateLoss lets this run from service callbacks even after the
            // activity's state has been saved.
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Static, so it holds no activity. It reaches the activity through the retained fragment and
     * acts only when one is attached and isResumable is true; otherwise the result is dropped.
     */
    private static class LoginCallback extends ResultCallback<Integer> {
        public LoginCallback(RetainedFragment fragment) {
            super(fragment);
        }

        @Override
        public void onError(int reason, Throwable cause) {
            LoginActivity activity = (LoginActivity) getFragment().getActivity();

            if (activity != null && activity.isResumable()) {
                // The error dialog is shown first, then the button is recomputed and the
                // connecting dialog closed.
                activity.onLoginError(reason, cause);
                activity.updateLoginButton();
                activity.dismissConnectingDialog();
            }
        }

        @Override
        public void onSuccess(Integer result) {
            LoginActivity activity = (LoginActivity) getFragment().getActivity();

            if (activity != null && activity.isResumable()) {

                if (activity.getService() != null)
                    activity.getService().reloadPreferences();

                // A successful login clears a passcode lockout: the passcode is removed and the
                // lockout flag is reset.
                if (MessengerPreferences.isLockedOut(activity)) {
                    MessengerPreferences.clearPasscode(activity.getApplication());
                    MessengerPreferences.setPasscodeLockedOut(activity.getApplication(), false);
                }

                activity.updateLoginButton();
                activity.dismissConnectingDialog();
                // Same result 1 that onLoginSuccess and onServiceStateChanged use.
                activity.setResult(1);
                activity.finish();
            }
        }
    }

    private String getAddress() {
        return AvatarHelper.getText(addressField);
    }

    private void showBumpedMessage() {
        //if this activity was started as a result of failed session
        //we need to show the disconnection message
        Intent intent = getIntent();
        // The message is shown only when the "bumped" extra is true; removing the extra stops this
        // intent from triggering it again.
        if( (intent != null) && (intent.getBooleanExtra("bumped", false)) ) {
            showErrorDialog(R.string.disconnected, getString(R.string.bumped));
            intent.removeExtra("bumped");
        }
    }

    /**
     * This method will detect the screen size and displays the corresponding layout
     */
    private void selectLayout() {
        final int width = getResources().getDisplayMetrics().widthPixels;
        final int height = getResources().getDisplayMetrics().heightPixels;
        // Pixels are turned into dp. For example, 1080x1920 at density 3.0 gives 360x640 dp and
        // the phone layout, while 1600x2560 at 2.0 gives 800x1280 and the wide layout. Both sides
        // must reach 533, so orientation does not matter.
        int widthDp = (int)(width/getResources().getDisplayMetrics().density);
        int heightDp = (int)(height/getResources().getDisplayMetrics().density);

        if( (widthDp >= 533) && (heightDp >= 533) )
            setContentView(R.layout.login_wide);
         else
            setContentView(R.layout.login_phone);
    }

    /**
     * This method will retrieve the previous login screen state
     * and recreate the login screen with previous values intact
     */
    private void initialize(Bundle savedInstanceState) {
        // The order matters. Views must be found first. restoreState fills the fields before any
        // watcher is attached, so a restored dnKey is not cleared and the button watcher does not
        // fire. setupLoginButton then sets the initial button state.
        findViews();
        restoreState(savedInstanceState);
        setupSavePasswordCheckBox();
        setupLoginButton();
        setupDnKeyReset();
    }

    private void restoreState(Bundle savedInstanceState) {
        // Everything defaults to empty. A saved bundle wins over the last stored account.
        boolean savePassword = false;
        String username, password, address, port;
        username = password = address = port = "";

        MessengerDatabase db = MessengerDatabase.getInstance(getApplicationContext());
        AppPreferences pref = AppPreferences.getInstance(getApplicationContext());

        if (savedInstanceState != null) {
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
            address = savedInstanceState.getString("address");
            port = savedInstanceState.getString("port");
            savePassword = savedInstanceState.getBoolean("savepwd");
            dnKey = savedInstanceState.getString("dnKey");
        } else {
            AccountSettings config = db.getLastAccount();
            if (config != null) {
                // Taken from the settings getters as named: username from getUserName, password
                // from getPassword, dnKey from getName.
                username = config.getUserName();
                password = config.getPassword();
                address = config.getHost();

                // A stored port of -1 leaves the port field empty.
                if (config.getPort() != -1) {
                    port = String.valueOf(config.getPort());
                }

                savePassword = pref.isSavePassword();
                dnKey = config.getName();
            } else {
                dnKey = "";
            }
        }

        usernameField.setText(username);
        passwordField.setText(password);
        addressField.setText(address);
        portField.setText(port);

        // If the database forbids saving passwords, the box is unchecked and made INVISIBLE, which
        // keeps its space in the layout, unlike the GONE used in populateFields.
        if (db.isSavePasswordAllowed()) {
            savePasswordCheckBox.setChecked(savePassword);
        } else {
            savePasswordCheckBox.setChecked(false);
            savePasswordCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    private void setupSavePasswordCheckBox() {
        savePasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking clears stored credentials at once. Checking changes nothing until a
                // login passes savePassword 1.
                if (!savePasswordCheckBox.isChecked()) {
                    MessengerPreferences.clearCredentials(LoginActivity.this);
                }
            }
        });
    }

    private void setupDnKeyReset() {
        // Any edit to the user name or address clears dnKey, even retyping the same text. Password
        // and port edits leave it alone.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int sstart, int ssbefore, int sscount) {}

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
                clearDnKey();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };

        usernameField.addTextChangedListener(watcher);
        addressField.addTextChangedListener(watcher);
    }

    private void setupLoginButton() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Sets the state for the restored values before the watchers exist; after that each change
        // to any of the four fields recomputes it.
        updateLoginButton();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int sstart, int ssbefore, int sscount) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {
                updateLoginButton();
            }
        };

        usernameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        addressField.addTextChangedListener(watcher);
        portField.addTextChangedListener(watcher);
    }

    private void findViews() {
        usernameField = (EditText) findViewById(R.id.loginName);
        passwordField = (EditText) findViewById(R.id.password);
        addressField = (EditText) findViewById(R.id.address);
        portField = (EditText) findViewById(R.id.port);
        savePasswordCheckBox = (CheckBox) findViewById(R.id.savePasswordCB);
        loginButton = (Button) findViewById(R.id.loginButton);
    }

    private void attemptLogin() {
        try {
            String username = AvatarHelper.getText(usernameField);
            String password = AvatarHelper.getText(passwordField);
            String address = AvatarHelper.getText(addressField);
            int port = getPort();
            // The service receives the checkbox as 1 or 0.
            int savePassword = (savePasswordCheckBox.isChecked() ? 1 : 0);

            performLogin(

                    username,
                    password,
                    dnKey,
                    address,
                    port,
                    savePassword);

        }
        catch (Exception e) {
            // Catches the NumberFormatException or IllegalArgumentException from getPort, and
            // anything thrown while starting the login, and reports it with reason -1.
            onLoginError(-1, e);
        }
    }
}
