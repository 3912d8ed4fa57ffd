/*
 * Hosts the custom-status edit layout in a dialog-style activity with an up button that closes it.
 */
package com.novell.messenger.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * Adds or edits one custom status. StatusEditFragment reads the "custom_status" extra and
 * finishes with result 1.
 */
public class StatusEditActivity extends DialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.status_edit_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        applyWindowFlags();

        setTitle(R.string.status_edit_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up button closes the screen the way back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            // Other items go to the DialogActivity handling.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
