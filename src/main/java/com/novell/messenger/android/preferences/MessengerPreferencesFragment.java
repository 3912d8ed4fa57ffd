/*
 * One fragment class serves several preference screens: the "resource" argument names a preference
 * XML, which is looked up by name, inflated, and then wired with the MessengerPreferences helpers
 * that screen needs. Four names are handled, account_prefs, history_preferences,
 * general_preferences and alert_preferences; any other name only inflates, with no helpers called.
 * The helper calls match those MessengerPreferences.onCreate makes for devices below API 11.
 */
package com.novell.messenger.android.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessengerPreferencesFragment extends PreferenceFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the resource lookup and the comparisons below read this argument, so each header
        // has to supply it.
        String resource = getArguments().getString("resource");

        // getIdentifier maps the name to an id of type xml, so "history_preferences" loads
        // R.xml.history_preferences; an unknown name yields 0.
        addPreferencesFromResource(getActivity().getResources().getIdentifier(resource, "xml", getActivity().getPackageName()));
        // Names are compared exactly and case-sensitively with the header arguments.
        if (resource.equals("account_prefs")) {
            Preference userIdPref = findPreference("user_id");
            Preference serverUrlPref = findPreference("server_url");
            Preference serverPortPref = findPreference("server_port");
            Preference signOutPref = findPreference("sign_out");
            Preference savePasswordPref = findPreference("save_password");

            // Save-password is set up before the account bindings, in the same order as the
            // activity's pre-API 11 path.
            MessengerPreferences.setUpSavePassword(getActivity(), savePasswordPref);

            MessengerPreferences.bindAccountPreferences(getActivity(), userIdPref, serverUrlPref, serverPortPref, signOutPref);

            Preference statusListPref = findPreference("prefs_list_status");
            MessengerPreferences.setUpDefaultStatusList(getActivity(), (ListPreference) statusListPref);

        } else if (resource.equals("history_preferences")) {
            // Disable history preferences if not enabled
            Preference historyScreenPref = findPreference("history_preferencescreen");
            MessengerPreferences.disableHistoryIfNotEnabled(getActivity(), historyScreenPref);

            Preference historyTimeoutPref = findPreference("prefs_list_event_history");
            MessengerPreferences.bindTimeoutPreference(getActivity(), historyTimeoutPref);

            Preference deleteAllPref = findPreference("prefs_list_event_history_delete_all");
            MessengerPreferences.setUpDeleteAllMessages(getActivity(), deleteAllPref);

        } else if (resource.equals("general_preferences")) {
            Preference versionPref = findPreference("version_id");
            MessengerPreferences.setVersionSummary(getActivity(), versionPref);
        } else if (resource.equals("alert_preferences")) {
            Preference vibratePref = findPreference("prefs_list_event_vibrate");
            MessengerPreferences.setUpVibrateSummary(getActivity(), vibratePref);
        }
    }

}
