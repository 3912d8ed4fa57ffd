/*
 * Settings activity plus static helpers that wire single preferences to account data, the default
 * status list, history and vibrate policies, and a locally stored passcode. Below API 11 onCreate
 * inflates every preference XML into one screen and calls the helpers itself; from API 11 the
 * screen shows headers and MessengerPreferencesFragment calls the same helpers per screen. The
 * passcode is kept encrypted in default SharedPreferences under "passcode", keyed by the token
 * that getOrCreateToken keeps under "token", so savePasscode and getPasscode round-trip only while
 * that token stays the same. An AppCompat delegate supplies the action bar, whose Up item finishes
 * the activity.
 */
package com.novell.messenger.android.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.R;
import com.novell.messenger.android.util.AvatarHelper;
import com.novell.messenger.android.util.CryptoUtil;
import com.novell.messenger.android.database.AccountSettings;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.NMService;

import java.util.ArrayList;
import java.util.List;

public class MessengerPreferences extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Created on first use with no callback; only onCreate uses it, to reach the support action
     * bar.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Only ever disables: when history is on, or the preference is null, nothing is changed and
     * nothing is re-enabled.
     */
    public static void disableHistoryIfNotEnabled(final Activity activity, Preference historyScreen) {
        MessengerDatabase db = MessengerDatabase.getInstance(activity);

        boolean historyEnabled = db.isHistoryEnabled();
        if (historyScreen != null && !historyEnabled) {
            historyScreen.setEnabled(false);
            historyScreen.setSummary(activity.getResources().getString(R.string.prefs_admin_disabled));
        }
    }

    /**
     * userIdPref, serverUrlPref and signOutPref are dereferenced without checks; only
     * serverPortPref may be null.
     */
    public static void bindAccountPreferences(final Activity activity, Preference userIdPref, Preference serverUrlPref,
                                              Preference serverPortPref, Preference signOutPref) {

        // Signed out, the shared account is reset in place (id -1).
        AccountSettings account = NMService.getAccountId() != -1 ? NMService.getAccount() : null;

        // The sign-out listener is attached in both branches; when signed out, the else branch
        // disables the preference so it cannot fire.
        signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AvatarHelper.signOut(activity);
                return true;
            }
        });

        if (account != null) {
            userIdPref.setSummary(account.getUserName());
            serverUrlPref.setSummary(account.getHost());
            if (serverPortPref != null) {
                serverPortPref.setSummary(String.valueOf(account.getPort()));
            }
        } else {
            // Signed out, the port summary is left as it was.
            userIdPref.setSummary(activity.getResources().getString(R.string.not_signed_in));
            serverUrlPref.setSummary(activity.getResources().getString(R.string.not_signed_in));
            signOutPref.setEnabled(false);
        }
    }

    /**
     * Saves an empty password with 0 for the last account; any failure is logged and not rethrown,
     * so callers cannot tell whether it worked.
     */
    public static void clearCredentials(Context context) {
        try {
            MessengerDatabase db = MessengerDatabase.getInstance(context);
            // The account of the last login, which logout leaves in place, unlike NMService's.
            db.saveCredentials(db.getLastAccount(), "", 0);
        } catch (Exception e) {
            Log.e("MessengerPreferences", "failed to clear credentials", e);
        }
    }

    public static void setUpDefaultStatusList(final Context context, final ListPreference statusListPref) {
        // The listener keeps this same list, so positions in it must stay aligned with the entry
        // values populateStatusEntries builds from it.
        final List<StatusItem> statuses = MessengerDatabase.getInstance(context).getStatusList();
        populateStatusEntries(context, statusListPref, statuses);

        // update selected status, id and account name
        statusListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Entry values are list positions as strings (see populateStatusEntries). For
                // example, "2" selects statuses.get(2).
                int cur = Integer.parseInt((String) newValue);
                // Positions come from populateStatusEntries over this list, so each parsed value
                // indexes an existing item.
                StatusItem selectedStatus = statuses.get(cur);

                statusListPref.setSummary(AppPreferences.getStatusLabel(context,
                        selectedStatus.getStatus(), selectedStatus.getStatusText()));
                statusListPref.setValueIndex(cur);

                AppPreferences.getInstance(context)
                        .saveDefaultStatus(selectedStatus.getStatus(), selectedStatus.getStatusText(),
                                selectedStatus.getUserId());
                // Returning false stops the framework from applying the value itself;
                // setValueIndex above has already selected the entry and AppPreferences has stored
                // the default status.
                return false;
            }
        });
    }

    /**
     * Rebuilds the list's entries from the given statuses and preselects the one matching the
     * saved default; labels come from AppPreferences.getStatusLabel and values are positions.
     */
    public static void populateStatusEntries(Context context, ListPreference statusListPref, List<StatusItem> statuses) {
        AppPreferences appPrefs = AppPreferences.getInstance(context);
        StatusItem selectedStatus = appPrefs.getDefaultStatus();

        // Both arrays are sized to the list, so an empty list gives empty arrays and the selection
        // step at the end is skipped.
        CharSequence[] entries = new CharSequence[statuses.size()];
        CharSequence[] entryValues = new CharSequence[statuses.size()];

        int value = 0;
        int index = 0;
        for (StatusItem item : statuses) {
            int status = item.getStatus();
            String statusName = item.getStatusText();
            String autoReply = item.getUserId();

            // An entry matches the saved default when the status code is equal and the text and
            // auto-reply match ignoring case. If several match, the last one wins. If none match,
            // index 0 stays selected.
            boolean isActive = (status == selectedStatus.getStatus()
                    && selectedStatus.getStatusText().equalsIgnoreCase(statusName)
                    && selectedStatus.getUserId().equalsIgnoreCase(autoReply));

            if (isActive) {
                value = index;
            }
            entries[index] = AppPreferences.getStatusLabel(context, status, statusName);
            // Each value is its own position: three statuses give "0", "1", "2".
            entryValues[index] = index + "";
            index++;
        }

        // if no entries are selected, then select the first entry
        statusListPref.setSummary(AppPreferences.getStatusLabel(context, selectedStatus.getStatus(),
                selectedStatus.getStatusText()));
        statusListPref.setEntries(entries);
        statusListPref.setEntryValues(entryValues);
        // Signed out, the list is empty and there is nothing to select.
        if (entryValues.length > 0)
            statusListPref.setValueIndex(value);
    }

    /**
     * The enabled state follows the admin flag from the database, and the change listener is
     * attached either way.
     */
    public static void setUpSavePassword(final Context context, final Preference savePasswordPref) {
        MessengerDatabase db = MessengerDatabase.getInstance(context);
        boolean hasFeature = db.isSavePasswordAllowed();
        savePasswordPref.setEnabled(hasFeature);
        savePasswordPref.setShouldDisableView(!hasFeature);
        if (!hasFeature) {
            // When disallowed, the default becomes false and the summary is a fixed English text
            // rather than a string resource.
            savePasswordPref.setDefaultValue(false);
            savePasswordPref.setSummary("Disabled by admin");
        }
        savePasswordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // A value that is not a Boolean counts as true, leaving credentials alone.
                boolean value = (newValue instanceof Boolean) ? (Boolean) newValue : true;
                if (!value) {
                    // user does not want to save the password. Clear their credentials.

                    clearCredentials(context);
                }

                // Returning true lets the checkbox store the new value.
                return true;
            }
        });
    }

    /**
     * An empty or null input stores "" instead of removing the key, so hasPasscode still reports
     * true; only clearPasscode removes it. commit writes synchronously, so the value is stored
     * when this returns.
     */
    public static void savePasscode(Context context, String inputPasscode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String passcode = !TextUtils.isEmpty(inputPasscode)
                    ? CryptoUtil.encrypt(MessengerPreferences.getOrCreateToken(context), inputPasscode)
                    : "";
            prefs.edit()
                    .putString("passcode", passcode)
                    .commit();
        } catch (Exception e) {

            Log.e("MessengerPreferences", "failed to save passcode", e);
        }
    }

    /**
     * Writes the flag that isLockedOut reads; the write is synchronous and failures are only
     * logged.
     */
    public static void setPasscodeLockedOut(Context context, boolean lockedOut) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            prefs.edit()
                    .putBoolean("passcode_locked_out", lockedOut)
                    .commit();
        } catch (Exception e) {

            Log.e("MessengerPreferences", "failed to save passcode", e);
        }
    }

    /**
     * The summary is set from the saved policy now and again on each change from the new value.
     */
    public static void bindTimeoutPreference(final Activity activity, Preference historyTimeoutPref) {
        AppPreferences appPrefs = AppPreferences.getInstance(activity);

        int labelResource = AppPreferences.HistoryPolicy.getLabelResource(appPrefs.getHistoryPolicy());
        historyTimeoutPref.setSummary(activity.getResources().getString(labelResource));

        historyTimeoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A value that is not a String falls back to "5"; a string that is not a number
                // makes parseInt throw.
                int value = Integer.parseInt((newValue instanceof String) ? (String) newValue : "5");

                int resource = AppPreferences.HistoryPolicy.getLabelResource(AppPreferences.HistoryPolicy.fromValue(value));

                preference.setSummary(activity.getResources().getString(resource));
                // Returning true lets the list preference store the new value.
                return true;
            }
        });
    }

    public static void setVersionSummary(Context context, Preference versionPreference) {
        try {
            PackageManager pm = context.getPackageManager();
            // Without a package manager the summary is left unchanged.
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                versionPreference.setSummary(pi.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
           Log.e("MessengerPreferences", "Failed to get application version details", e);
        }
    }

    /**
     * A flag that was never written reads as false, meaning not locked out.
     */
    public static boolean isLockedOut(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean lockedOut = settings.getBoolean("passcode_locked_out", false);
        return lockedOut;
    }

    public static void setUpDeleteAllMessages(final Activity activity, Preference deleteAll) {
        deleteAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Nothing happens until confirmed. "Yes" only calls NMService.clearHistory, and "No"
                // just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(activity.getResources().getString(R.string.prefs_alert_delete_all_messages));
                builder.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NMService.clearHistory(activity);
                    }
                });

                builder.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

                // show returns at once; the click listener returns true whatever the user then
                // chooses.
                builder.show();
                return true;
            }
        });
    }

    /**
     * After this, hasPasscode returns false and getPasscode reads the default "" for decryption.
     */
    public static void clearPasscode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            prefs.edit().remove("passcode").commit();
        } catch (Exception e) {

            Log.e("MessengerPreferences", "failed to clear credentials", e);
        }
    }

    /**
     * Returns the saved passcode, "" if no password was saved.
     *
     * @param context Application context
     * @return The saved password, "" if no password was saved
     */

    public static String getPasscode(
            Context context) {
        String passcode = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = MessengerPreferences.getOrCreateToken(context);
        // With no token, "" is returned without reading the stored value.
        if (token != null)
            try {
                String encryptedPasscode = prefs.getString("passcode", "");
                passcode = CryptoUtil.decrypt(token, encryptedPasscode);
            } catch (Exception e) {

                Log.e("MessengerPreferences", "failed to retrieve credentials", e);
                // A stored value that fails to decrypt is deleted, so hasPasscode then returns
                // false, and this call returns "".
                prefs.edit().remove("passcode").commit();
            }
        return passcode;
    }

    /**
     * Same pattern as bindTimeoutPreference, with VibrateMode labels and "2" as the fallback when
     * the new value is not a String.
     */
    public static void setUpVibrateSummary(final Activity activity, Preference vibratePref) {
        AppPreferences appPrefs = AppPreferences.getInstance(activity);

        int labelResource = AppPreferences.VibrateMode.getLabelResource(appPrefs.getVibrateMode());
        vibratePref.setSummary(activity.getResources().getString(labelResource));

        vibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int value = Integer.parseInt((newValue instanceof String) ? (String) newValue : "2");

                int resource = AppPreferences.VibrateMode.getLabelResource(AppPreferences.VibrateMode.fromValue(value));

                preference.setSummary(activity.getResources().getString(resource));
                return true;
            }
        });
    }

    public static boolean hasPasscode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checks only that the key exists, so a stored "" counts as a passcode.
        return prefs.contains("passcode");
    }

    /**
     * Returns the stored token. If there is none, a stored seed is converted
     * to a token, or else a new token is generated.
     * The seed is removed if it is present.
     *
     * @param context The application context
     * @return The key passphrase, or null if none could be created
     */

    public static String getOrCreateToken(Context context) {
        String token;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        token = prefs.getString("token", null);

        // Order matters: a stored token wins, then a seed, then a new key. Only the seed branch
        // removes anything, and each write is committed synchronously.
        if (token == null) {
            String seed = prefs.getString("seed", null);
            if (seed != null) {
                try {
                    token = CryptoUtil.tokenFromSeed(seed);
                    prefs.edit().remove("seed").putString("token", token).commit();
                } catch (Exception e) {
                    // A seed that fails to convert is still removed and null is returned; the next
                    // call, finding neither key, generates a fresh token.
                    prefs.edit().remove("seed").commit();
                }
            } else {
                try {
                    token = CryptoUtil.generateKey();
                    prefs.edit().putString("token", token).commit();
                } catch (Exception e1) {

                    // On failure nothing is stored and null is returned, which getPasscode treats
                    // as having no passcode.
                    Log.e("MessengerPreferences", "Failed to generate key", e1);
                }
            }
        }
        return token;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts only fragment class names that appear in the header list, which is rebuilt from
        // preference_headers on every call.
        if (fragmentName == null) {
            return false;
        }
        List<Header> headers = new ArrayList<Header>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Below API 11 the list stays empty, so isValidFragment rejects every name there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadHeadersFromResource(R.xml.preference_headers, target);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For Honeycomb+, we load headers using fragments.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // All five XML files go into one screen, then each helper is called with preferences
            // looked up by key, as MessengerPreferencesFragment does per screen.
            addPreferencesFromResource(R.xml.account_prefs);
            addPreferencesFromResource(R.xml.general_preferences);
            addPreferencesFromResource(R.xml.alert_preferences);
            addPreferencesFromResource(R.xml.history_preferences);
            addPreferencesFromResource(R.xml.help_prefs);

            // populate values for preferences
            Preference userIdPref = findPreference("user_id");
            Preference serverUrlPref = findPreference("server_url");
            Preference serverPortPref = findPreference("server_port");
            Preference signOutPref = findPreference("sign_out");
            Preference savePasswordPref = findPreference("save_password");


            // Set up the UI to lock or unlock based on the admin feature.
            setUpSavePassword(this, savePasswordPref);

            // Set up account preferences
            MessengerPreferences.bindAccountPreferences(this, userIdPref, serverUrlPref,
                    serverPortPref, signOutPref);

            Preference statusListPref = findPreference("prefs_list_status");

            // Set up a listener to populate the status list
            MessengerPreferences.setUpDefaultStatusList(this, (ListPreference) statusListPref);

            // Disable history preferences if not enabled
            Preference historyPolicyPref = findPreference("history_preferencescreen");
            disableHistoryIfNotEnabled(this, historyPolicyPref);

            Preference historyTimeoutPref = findPreference("prefs_list_event_history");
            bindTimeoutPreference(this, historyTimeoutPref);

            Preference deleteAll = findPreference("prefs_list_event_history_delete_all");
            setUpDeleteAllMessages(this, deleteAll);


            // Set up the version field from the package version name
            Preference version = findPreference("version_id");
            setVersionSummary(this, version);


            Preference vibrate = findPreference("prefs_list_event_vibrate");
            setUpVibrateSummary(this, vibrate);
        }

        // the passcode lock is disabled below Android 4.0.

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below API 14 the passcode_lock entry is disabled; FilrPasscodePreferenceFragment
            // also leaves its preferences unwired there.
            Preference passcodeLock = findPreference("passcode_lock");
            passcodeLock.setEnabled(false);
        }

        // The action bar comes from the AppCompat delegate: a dark header background, with the
        // home icon shown as Up.
        android.support.v7.app.ActionBar mActionBar = getDelegate().getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_header_bg));
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up closes the settings activity rather than navigating to a parent.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
