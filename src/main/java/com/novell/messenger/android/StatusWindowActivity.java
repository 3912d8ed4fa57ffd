/*
 * Hosts the list of custom statuses and applies adds and edits made in StatusEditActivity. A
 * result with code 1 from request 5 (add) or request 4 (edit) is turned into StatusItems and
 * wrapped in a deferred action. That action runs at once if the service is bound; otherwise it is
 * queued in pendingActions until onLoggedIn refreshes the list and drains the queue. The service
 * reports each outcome to a static callback that shows a toast and, on success, reloads the list
 * from the service's presence list.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.service.CustomStatus;

import java.util.ArrayList;
import java.util.List;

public class StatusWindowActivity extends DialogActivity {
    /**
     * Actions waiting for the service; created in onCreate, then run and emptied by
     * runPendingActions.
     */
    List<Refreshable> pendingActions;

    private void addStatus(StatusItem status) {
        // The callback holds the retained fragment rather than this activity, and reaches the
        // activity through it when the result arrives.
        getService().addStatusItem(status, new AddStatusCallback(status, getCallbackFragment()));
    }

    private void editStatus(StatusItem originalStatus, StatusItem newStatus) {
        getService().updateStatusItem(originalStatus, newStatus,
                new EditStatusCallback(newStatus, getCallbackFragment()));
    }

    private void updateStatusList(List<StatusItem> items) {
        getStatusWindowFragment().setStatuses(items);
    }

    /**
     * Opens the editor with an empty type-4 status; its result comes back to onActivityResult with
     * request code 5.
     */
    private void startAddStatus() {
        Intent intent = new Intent(getApplicationContext(),
                StatusEditActivity.class);
        intent.putExtra("custom_status", new CustomStatus(4, "", ""));
        startActivityForResult(intent, 5);
    }

    private void enableHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private StatusWindowFragment getStatusWindowFragment() {
        return (StatusWindowFragment) getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
    }

    private TextView getTitleView() {
        return (TextView) findViewById(R.id.abConversationTitle);
    }

    /**
     * Each queued action runs once in insertion order; clearing the queue afterwards keeps a later
     * onLoggedIn from repeating it.
     */
    private void runPendingActions() {
        for (Refreshable action : pendingActions) {
            action.onComplete();
        }
        pendingActions.clear();
    }

    @Override
    protected void onLoggedIn() {

        super.onLoggedIn();
        // The list is refreshed before queued adds and edits run, and their callbacks reload it
        // again on success.
        updateStatusList(getService().getRawPresenceList());
        runPendingActions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Refreshable deferredAction = null;
        // Only result code 1, which the edit and list screens set, carries data; other codes, such
        // as a cancelled editor, change nothing.
        if (resultCode == 1) {
            if (requestCode == 4) {
                // Edits carry both the stored original and the new version, so the service can
                // find which item to replace.
                CustomStatus originalStatusData = data
                        .getParcelableExtra("original_custom_status");

                CustomStatus newStatusData = data
                        .getParcelableExtra("custom_status");

                // Both versions go through CustomStatus.toStatusItem, so the service receives
                // StatusItems.
                final StatusItem oldStatus = CustomStatus.toStatusItem(originalStatusData);
                final StatusItem newStatus = CustomStatus.toStatusItem(newStatusData);

                deferredAction = new Refreshable() {
                    @Override
                    public void onComplete() {
                        editStatus(oldStatus, newStatus);
                    }
                };
            } else if (requestCode == 5) {
                CustomStatus newStatusData = data
                        .getParcelableExtra("custom_status");

                final StatusItem status = CustomStatus.toStatusItem(newStatusData);

                deferredAction = new Refreshable() {
                    @Override
                    public void onComplete() {
                        addStatus(status);
                    }
                };
            }
            if (deferredAction != null) {
                // With the service bound the change is sent now; otherwise it waits for
                // onLoggedIn.
                if (isServiceBound()) {
                    deferredAction.onComplete();
                } else {
                    pendingActions.add(deferredAction);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.status_window_activity);

        enableHomeAsUp();
        applyWindowFlags();

        setActionButton(R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddStatus();
            }
        });

        setTitle(R.string.custom_status_list);

        // Must exist before onActivityResult or onLoggedIn use it.
        pendingActions = new ArrayList<Refreshable>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_status, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home closes the screen, and the add item does the same as the action button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_add_custom) {
            startAddStatus();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Also copies the title into the custom action-bar title view when the layout has one.
        TextView textView = getTitleView();
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * Reports the result of an edit. Both methods return early when the fragment has no activity
     * or the activity is not resumable, so no toast or list update is attempted then.
     */
    private static class EditStatusCallback extends ResultCallback<Void> {
        private StatusItem status;

        public EditStatusCallback(StatusItem status, RetainedFragment fragment) {
            super(fragment);
            this.status = status;
        }

        @Override
        public void onError(int errorCode, Throwable throwable) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity == null || !activity.isResumable()) {
                return;
            }
            CharSequence error;
            // The error code is shown in hex with a 0x prefix; for example, 255 becomes 0xff.
            error = String.format(
                    activity.getResources().getString(R.string.error_editing_status),
                    String.format("%#x", errorCode));
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Void object) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity == null || !activity.isResumable()) {
                return;
            }
            CharSequence message = String.format(
                    activity.getResources().getString(R.string.editing_status),
                    status.getText());
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            // Reloads the list from the service so the edited status appears; this step is skipped
            // when the fragment is not found.
            StatusWindowFragment waitingFragment = (StatusWindowFragment) activity
                    .getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
            if (waitingFragment != null) {
                waitingFragment.setStatuses(activity.getService().getRawPresenceList());
            }
        }
    }

    /**
     * Same checks and messages as EditStatusCallback, but for a newly added status and using the
     * adding strings.
     */
    private static class AddStatusCallback extends ResultCallback<Void> {
        private StatusItem status;

        public AddStatusCallback(StatusItem status, RetainedFragment fragment) {
            super(fragment);
            this.status = status;
        }

        @Override
        public void onError(int errorCode, Throwable throwable) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity == null || !activity.isResumable()) {
                return;
            }
            CharSequence error;
            error = String.format(
                    activity.getResources().getString(R.string.error_adding_status),
                    String.format("%#x", errorCode));
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Void object) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity == null || !activity.isResumable()) {
                return;
            }
            CharSequence message = String.format(
                    activity.getResources().getString(R.string.adding_status),
                    status.getText());
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            StatusWindowFragment waitingFragment = (StatusWindowFragment) activity
                    .getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
            if (waitingFragment != null) {
                waitingFragment.setStatuses(activity.getService().getRawPresenceList());
            }
        }
    }
}
