/*
 * The launcher activity holds the contact list, the search pane, the own status picker and, when
 * the layout has one, the conversation pane. Its static helpers let any screen open a conversation
 * in that pane or in a new activity, and leave or remove conversations. After login, onLoggedIn
 * refreshes the contact list and status picker, then acts on the intent. The picker cycle is:
 * refreshStatusPicker records shownPosition and selects it, the selection listener calls setStatus
 * only for a different item, and setStatus refreshes the picker again when the service answers.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.preferences.MessengerPreferences;
import com.novell.messenger.android.service.CustomStatus;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.util.AvatarHelper;

import java.util.List;

/**
 * The launcher screen: the contact list with the recent conversations, the search pane, the own
 * status picker and, on a wide screen, the conversation beside the list.
 */
public class MessengerMain extends BaseActivity {

    /**
     * True while a main screen with the conversation pane is showing, so an undone removal can
     * reopen the conversation in place.
     */
    private static boolean twoPane;

    private StatusSpinner statusSpinner;
    private StatusPickerAdapter statusAdapter;
    /**
     * The presence list last read from the service, the same list the adapter shows.
     */
    private List<StatusItem> statuses;
    /** The picker item that this screen showed itself; only another item is the user's pick. */
    private int shownPosition;

    /**
     * With the conversation pane present, the conversation opens in place, at the message when one
     * is given; otherwise ConversationWindowActivity starts with the id in "conversationId" and,
     * for a message, its id in "messageId".
     */
    public static void openConversation(FragmentActivity activity, int conversationId, Message message) {
        ConversationWindowFragment fragment = (ConversationWindowFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
        if (fragment != null) {
            if (message != null)
                fragment.openConversationAt(conversationId, message.getMessageId());
            else
                fragment.openConversation(conversationId);
        } else {
            Intent intent = new Intent(activity, ConversationWindowActivity.class);
            intent.putExtra("conversationId", conversationId);
            if (message != null)
                intent.putExtra("messageId", message.getMessageId());
            activity.startActivity(intent);
        }
    }

    public static void openContactDetails(FragmentActivity activity, Contact contact) {
        Intent intent = new Intent(activity, DetailsWindowActivity.class);
        intent.putExtra("contact", contact);
        activity.startActivity(intent);
    }

    /**
     * Leaves the conversation at the service, which hides or deletes its row.
     */
    public static void leaveConversation(BaseActivity activity, Conversation conversation) {
        // Without a connected service nothing happens.
        if (activity.getService() != null)
            activity.getService().leaveConversation(conversation, null);
    }

    /**
     * Takes a removed conversation off the contact list, with undo for a one-to-one conversation.
     */
    public static void removeConversation(FragmentActivity activity, Conversation conversation) {
        // Does nothing when the activity's layout has no contact list fragment.
        ContactListFragment fragment = (ContactListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.contactListFragment);
        if (fragment != null)
            fragment.removeConversation(conversation);
    }

    public static boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    public static boolean canRestoreConversation() {
        return twoPane;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // True only when the inflated layout includes the conversation pane.
        twoPane = findFragment(R.id.conversationWindowFragment) != null;
        // Hidden only on a fresh start; after recreation the fragment manager restores whether
        // search was shown.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().hide(findFragment(R.id.searchFragment)).commit();

        statusSpinner = (StatusSpinner) findViewById(R.id.statusSpinner);
        // Starts without items until refreshStatusPicker gets the presence list from the service.
        statusAdapter = new StatusPickerAdapter(null, this);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StatusItem item = (StatusItem) statusAdapter.getItem(position);
                // setSelection in refreshStatusPicker also fires this listener; the position test
                // and the match test keep that and a reselected current status from setting the
                // status again.
                if (getService() != null && position != shownPosition && !AvatarHelper.matches(item, getCurrentStatus()))
                    setStatus(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is static, so it is cleared here so canRestoreConversation does not report a
        // pane after this screen is destroyed.
        twoPane = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the intent that launched the
        // activity, and handleIntent would act on that one.
        setIntent(intent);
    }

    @Override
    protected void onLoggedIn() {
        // Contacts and picker are loaded before the intent is handled.
        refreshAfterConnect();
        handleIntent(getIntent());
    }

    /**
     * Acts on what a notification or another screen asked this screen to open.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("start_conversation".equals(action)
                || "com.novell.messenger.android.MESSAGE_RECEIVED".equals(action)) {
            // A missing extra passes -1 as the conversation id.
            openConversation(this, intent.getIntExtra("conversationId", -1), null);
        } else if ("com.novell.messenger.android.INVITED".equals(action)) {
            // The notification carries the broadcast's extras, so the receiver asks as it would.
            new EventBroadcastReceiver(this).onReceive(this, intent);
        }
        clearIntent();
    }

    /**
     * Refreshes the screen after a (re)connect.
     */
    public void refreshAfterConnect() {
        // Without a connected service the screen keeps its current data.
        if (getService() == null)
            return;
        ContactListFragment fragment = (ContactListFragment) findFragment(R.id.contactListFragment);
        // The contact tree is set before loadContacts.
        fragment.setContactList(getService().getContactTree());
        fragment.loadContacts();
        refreshStatusPicker();
    }

    /**
     * Refreshes the own status picker after the presence changed.
     */
    public void refreshStatusPicker() {
        NMService service = getService();
        if (service == null)
            return;
        statuses = service.getPresenceList();
        statusAdapter.setItems(statuses);
        StatusItem current = getCurrentStatus();
        // A presence that is not in the list (idle) leaves the item shown, the first one at first.
        shownPosition = Math.max(statusSpinner.getSelectedItemPosition(), 0);
        for (int i = 0; i < statuses.size(); i++) {
            if (AvatarHelper.matches(statuses.get(i), current)) {
                shownPosition = i;
                statusSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Shows or hides the contact pane beside the conversation.
     */
    public void toggleContactPane() {
        View contactPane = findViewById(R.id.contactPane);
        // Holds the new state: true when the pane was hidden and is now shown.
        boolean visible = contactPane.getVisibility() != View.VISIBLE;
        contactPane.setVisibility(visible ? View.VISIBLE : View.GONE);
        ConversationWindowFragment fragment = (ConversationWindowFragment) findFragment(R.id.conversationWindowFragment);
        if (fragment != null)
            fragment.updateExpandIcon(visible);
    }

    @Override
    public void onUpdated(long contactId) {
        ContactListFragment contactListFragment = (ContactListFragment) findFragment(R.id.contactListFragment);
        contactListFragment.loadContacts();
        ConversationWindowFragment conversationFragment = (ConversationWindowFragment) findFragment(R.id.conversationWindowFragment);
        // Only a positive id is passed on, narrowed to int.
        if (conversationFragment != null && contactId > 0)
            conversationFragment.onContactUpdated((int) contactId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result of 1 carrying a "custom_status" extra becomes the new own status; the request
        // code is not checked.
        if (resultCode == 1 && intent != null && intent.hasExtra("custom_status"))
            setStatus(CustomStatus.toStatusItem((CustomStatus) intent.getParcelableExtra("custom_status")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search: {
                Fragment search = findFragment(R.id.searchFragment);
                Fragment contacts = findFragment(R.id.contactListFragment);
                // Search and contacts swap places, so exactly one of them shows after each tap.
                if (search.isHidden())
                    getSupportFragmentManager().beginTransaction().show(search).hide(contacts).commit();
                else
                    getSupportFragmentManager().beginTransaction().show(contacts).hide(search).commit();
                return true;
            }
            case R.id.menu_status:
                // Request code 1; the picked status comes back through onActivityResult.
                startActivityForResult(new Intent(this, StatusWindowActivity.class), 1);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, MessengerPreferences.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private StatusItem getCurrentStatus() {
        // Calls getService() directly, so it needs a connected service.
        return new StatusItem(getService().getSessionState(), getService().getStatusMessage(), null);
    }

    private void setStatus(final StatusItem item) {
        // Success and error both refresh the picker, so after an error it shows the presence the
        // service reports rather than the user's pick.
        getService().setStatus(item.getCode(), item.getText(), item.getMessage(), new ResultCallback<Void>(getCallbackFragment()) {
            @Override
            public void onSuccess(Void value) {
                refreshStatusPicker();
            }

            @Override
            public void onError(int what, Throwable e) {
                refreshStatusPicker();
            }
        });
    }

    /**
     * Returns null when the current layout lacks a fragment with this id.
     */
    private Fragment findFragment(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }
}
