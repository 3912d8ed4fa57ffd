/*
 * Lets the user pick a contact to invite into an existing conversation, using a contacts-list
 * fragment and a search fragment that share one layout. onCreate finds both fragments and gives
 * each the conversation read from the database through the "conversationId" extra. It then shows
 * the list and hides search; the search action swaps the two. Whichever fragment the user picks
 * from calls sendInvite, which asks the service to invite the contact and passes a
 * ConversationStartCallback bound to the retained fragment. On success the callback opens
 * MessengerMain on the conversation; on error it closes this activity.
 */
package com.novell.messenger.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.ContactList;

/**
 * Invite activity, used to display and select contacts to invite to conversations
 */
public class InviteActivity extends DialogActivity {
    /**
     * Both fragments come from the inflated layout and are looked up once in onCreate;
     * showContacts and showSearch only toggle their visibility, so both stay attached.
     */
    private InviteContactsFragment contactsFragment;
    private InviteSearchFragment searchFragment;
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_activity);

        fragmentManager = getSupportFragmentManager();

        // Both fragments must exist in invite_activity under these ids, because loadIntentData and
        // switchFragment use them without null checks.
        contactsFragment = (InviteContactsFragment) fragmentManager.findFragmentById(R.id.inviteContactsFragment);
        searchFragment = (InviteSearchFragment) fragmentManager.findFragmentById(R.id.inviteSearchFragment);

        // The fragments are found first because loadIntentData writes into them. showContacts runs
        // last, so the screen opens on the list with search hidden.
        loadIntentData();
        setupActionBar();
        showContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.participants_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Same action as the action-bar button: openSearch swaps the search fragment
            // in.
            case R.id.menu_search:
                openSearch();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 2 returning result 1 is passed up: this activity then also returns 1
        // and closes. Any other result is ignored here.
        if ((requestCode == 2) && (resultCode == 1)) {
            setResult(1);
            finish();
        }
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which is still passed to getConversation. The same
            // conversation object goes to both fragments, so an invite from either targets it.
            int conversationId = intent.getIntExtra("conversationId", -1);
            Conversation conversation = MessengerDatabase.getInstance(this).getConversation(conversationId);

            contactsFragment.setConversation(conversation);
            searchFragment.setConversation(conversation);

            // Despite its key, this extra holds a parcelable ContactList. When it is absent the
            // list is left for onUpdated to fill.
            ContactList contactList = intent.getParcelableExtra("contactListId");

            if (contactList != null) {
                contactsFragment.setContactList(contactList);
            }
        }
    }

    private void setupActionBar() {
        enableHomeAsUp();
        setTitle(R.string.inviteToConversation);
        applyWindowFlags();
        // The action-bar search icon and the menu item both lead to openSearch.
        setActionButton(R.drawable.ic_menu_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
    }

    // shows the search fragment in place of the contacts list
    private void openSearch() {
        showSearch();
    }

    private void enableHomeAsUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Every service update replaces the list with the service's current contact tree; the id is
     * not used. A null tree leaves the shown list unchanged.
     */
    @Override
    public void onUpdated(long id) {
        ContactList contactList = getService().getContactTree();
        if (contactList != null) {
            contactsFragment.setContactList(contactList);
        }
    }

    void showContacts() {
        switchFragment(contactsFragment, searchFragment);
    }

    void showSearch() {
        switchFragment(searchFragment, contactsFragment);
    }

    /**
     * Both fragments stay attached and only their visibility changes, with a fade. commit
     * schedules the transaction instead of running it at once.
     */
    void switchFragment(Fragment fragmentToShow, Fragment fragmentToHide) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.show(fragmentToShow);
        fragmentTransaction.hide(fragmentToHide);
        fragmentTransaction.commit();
    }

    /**
     * The callback does not hold this activity. When the result arrives it reaches whatever
     * activity the retained fragment is then attached to.
     */
    public void sendInvite(Conversation conversation, Contact contact) {
        getService().inviteToConversation(conversation, contact, new ConversationStartCallback(getCallbackFragment()));
    }

    /**
     * Gets the new conversation id as its Integer result. Each handler does nothing when no
     * activity is attached or the activity is already finishing.
     */
    public static class ConversationStartCallback extends ResultCallback<Integer> {
        public ConversationStartCallback(RetainedFragment fragment) {
            super(fragment);
        }

        @Override
        public void onError(int code, Throwable err) {
            FragmentActivity activity = getFragment().getActivity();

            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        @Override
        public void onSuccess(Integer conversationId) {
            FragmentActivity activity = getFragment().getActivity();

            if (activity != null && !activity.isFinishing()) {
                // With CLEAR_TOP and SINGLE_TOP, an existing MessengerMain in the task is brought
                // forward and activities above it are cleared. This activity is not finished
                // directly here.
                Intent intent = new Intent(activity.getApplicationContext(), MessengerMain.class);
                intent.setAction("start_conversation");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("conversationId", conversationId);
                activity.startActivity(intent);
            }
        }

    }
}
