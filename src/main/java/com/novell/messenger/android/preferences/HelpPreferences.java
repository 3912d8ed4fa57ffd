/*
 * Shows online help in a WebView, either as its own activity or, through the static
 * createHelpView, inside HelpPreferencesFragment. createHelpView inflates the layout, enables
 * JavaScript, keeps link clicks inside the WebView, restores saved history or else loads a
 * locale-based help URL, and makes Back walk the page history. The activity keeps the WebView in a
 * field so onSaveInstanceState can write its state into the bundle that createHelpView reads when
 * the screen is recreated.
 */
package com.novell.messenger.android.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.novell.messenger.android.R;

public class HelpPreferences extends FragmentActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public static View createHelpView(Context context, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(context).inflate(R.layout.help_webview, null);
        assert view != null;
        final WebView webView = (WebView) view.findViewById(R.id.webViewhelper);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                return false;
            }
        });

        // An empty bundle counts as no saved state and gets a fresh load of the help page.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(buildHelpUrl(view.getContext()));
        }

        // The WebView has to hold focus for the key listener below to receive Back at all.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through the page history first. Only at the first page does it fall
                // through and close the screen.
                // Both the key-down and the key-up are consumed, but only the key-down steps back.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        webView.goBack();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    private static String buildHelpUrl(Context context) {
        // The locale tag is lowercased into the path: a tag of "DE" gives
        // ".../de/documentation/...".
        return String.format("http://www.help.example/%s/documentation/messenger30/mobile_help/#_help",
                AppPreferences.getLocaleTag(context).toLowerCase());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = createHelpView(this, savedInstanceState);
        webView = (WebView) rootView.findViewById(R.id.webViewhelper);

        setContentView(rootView);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
