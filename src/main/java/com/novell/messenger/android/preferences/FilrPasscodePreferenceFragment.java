/*
 * Lets the user turn the passcode lock on or off and change the passcode, handing every passcode
 * entry to MessengerPasscodeManageActivity and redrawing both preferences when it returns.
 * onCreate inflates the passcode XML and, on API 14 and up, finds the checkbox and the change
 * entry and wires them through setUpPasscode. Each launch passes a type extra that is also its
 * request code: 0 when no passcode is on, 1 when one is, and 2 for a change. The checkbox never
 * flips by itself; its checked state always comes from PasscodeManager, read in setUpPasscode and
 * again in updateUI after every result.
 */
package com.novell.messenger.android.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.novell.messenger.android.R;
import com.novell.messenger.android.passcode.MessengerPasscodeManageActivity;
import com.novell.messenger.android.passcode.PasscodeManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilrPasscodePreferenceFragment extends PreferenceFragment {
    private static final String LOG_TAG = "FilrPasscodePreferenceFragment";
    /**
     * Assigned only in onCreate on API 14 and up; setUpPasscode and updateUI dereference both
     * without a null check, so they rely on that path having run.
     */
    private Preference changePasscode;
    private CheckBoxPreference turnPasscodeOnOff;

    private void setUpPasscode() {
        final Activity activity = getActivity();
        PreferenceManager.getDefaultSharedPreferences(activity);

        turnPasscodeOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 1 when a passcode is already on, else 0
                int type;
                if (PasscodeManager.getInstance().getPasscodeLock().isPasscodeOn()) {
                    type = 1;
                } else {
                    type = 0;
                }
                Intent passcodeIntent = new Intent(activity, MessengerPasscodeManageActivity.class);
                passcodeIntent.putExtra("type", type);
                // Using the type as the request code lets onActivityResult tell the on, off and
                // change flows apart.
                startActivityForResult(passcodeIntent, type);
                // Returning false rejects the checkbox change, so the box keeps its old state
                // until updateUI re-reads PasscodeManager after the activity returns.
                return false;
            }
        });

        changePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent passcodeIntent = new Intent(activity, MessengerPasscodeManageActivity.class);
                passcodeIntent.putExtra("type", 2);
                passcodeIntent.putExtra("message", activity.getString(R.string.enter_old_passcode));
                startActivityForResult(passcodeIntent, 2);
                return false;
            }
        });

        // Initial state: the change entry is usable only while a passcode is on. Unlike updateUI,
        // this leaves the checkbox title as the XML sets it.
        if (PasscodeManager.getInstance().getPasscodeLock().isPasscodeOn()) {
            turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
            turnPasscodeOnOff.setChecked(true);
            changePasscode.setEnabled(true);

        } else {
            turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
            turnPasscodeOnOff.setChecked(false);
            changePasscode.setEnabled(false);
        }
    }

    private void updateUI() {
        // Besides what setUpPasscode sets, this also swaps the title to passcode_turn_off or
        // passcode_turn_on to match the current state.
        if (PasscodeManager.getInstance().getPasscodeLock().isPasscodeOn()) {
            turnPasscodeOnOff.setChecked(true);
            turnPasscodeOnOff.setTitle(R.string.passcode_turn_off);
            turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
            changePasscode.setEnabled(true);
        } else {
            turnPasscodeOnOff.setChecked(false);
            turnPasscodeOnOff.setTitle(R.string.passcode_turn_on);
            turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
            changePasscode.setEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requests 0 and 2 set a new passcode
        switch (requestCode) {
            case 0:
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), getString(R.string.passcode_set),Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        // Runs for every request code and result, including a cancelled entry, so the preferences
        // always show what PasscodeManager reports; request 1 redraws without a toast.
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.passcode_prefs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            turnPasscodeOnOff = (CheckBoxPreference) findPreference("turn_passcode_on_off");
            changePasscode = findPreference("change_passcode");
            setUpPasscode();
        }
    }
}
