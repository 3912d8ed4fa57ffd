/*
 * Hosts the help WebView from HelpPreferences.createHelpView in a preference fragment, returning
 * it in place of the usual preference list. The WebView is kept in a field so onSaveInstanceState
 * stores its page history in the fragment's bundle, which createHelpView restores when the view is
 * recreated.
 */
package com.novell.messenger.android.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.novell.messenger.android.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HelpPreferencesFragment extends PreferenceFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = HelpPreferences.createHelpView(getActivity(), savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webViewhelper);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


}
