package com.novell.messenger.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.service.ContactList;
import com.novell.messenger.android.service.ContactList.ContactGroup;
import com.novell.messenger.android.service.NMService;

/**
 * Abstract implementation of a BaseFragment that takes a ContactList and binds
 * it to a ContactListAdapter. <br>
 * The fragment itself simply listens for clicks on both ContactGroups and
 * Participants. Subclasses that implement this class need to override the
 * appropriate methods in order to control switching of the conversation view.
 * 
 */
public abstract class AbstractContactListFragment extends BaseFragment {
    /**
     * The connection to the messenger database
     */
    private MessengerDatabase database;

    /**
     * The action handler for context menu actions
     */
    private ContactActionMenu actionHandler;

    /**
     * The instance of the application preferences
     */
    private AppPreferences preferences;

    /**
     * The adapter that shows the contact list snapshot
     */

    private ContactListAdapter adapter;

    /**
     * The service activity that contains this fragment
     */
    private BaseActivity activity;

    /**
     * The entire contact list
     */
    private ContactList contactList;

    /**
     * The pruned and sorted copy of the contact list that the adapter is linked to
     */
    private ContactList contactListSnapshot;

    /**
     * Updates a ContactGroup's enabled state within the contact list
     * 
     * @param groupPosition
     *            the position of the group in the ContactList
     * @param isExpanded
     *            <code>true</code> if the group is expanded,
     *            <code>false</code> otherwise
     */
    private void updateGroupExpansion(int groupPosition, boolean isExpanded) {
        // Rows that are not ContactGroups are ignored.
        Object object = adapter.getGroup(groupPosition);
        if (object instanceof ContactGroup) {
            // The state goes to the service when bound. It is always written onto the full list
            // rather than the snapshot, so the next copy() keeps it.
            NMService service = activity.getService();
            if (service != null)
                service.setGroupExpanded((ContactGroup) object, isExpanded);

            if (contactList != null) {
                contactList.setGroupEnabled(((ContactGroup) object).getName(),
                        isExpanded);
            }
        }
    }

    /**
     * Sets a group to be expanded or collapsed based on its enabled state
     * 
     * @param groupPosition
     *            The position of the group in the contact list
     * @param isExpanded
     *            <code>true</code> to have the ExpandableListView view the
     *            group as expanded, <code>false</code> otherwise
     */
    private void setGroupExpanded(int groupPosition, boolean isExpanded) {
        if (isExpanded) {
            getExpandableListView().expandGroup(groupPosition);
        } else {
            getExpandableListView().collapseGroup(groupPosition);
        }
    }

    /**
     * Set the group indicator (the arrow in the ListView) to be transparent
     */
    private void setupGroupIndicator() {
        getExpandableListView().setGroupIndicator(getResources().getDrawable(android.R.color.transparent));
    }

    /**
     * Adds the ContactListAdapter to the Fragment's ExpandableListView while
     * listening for contact actions from the adapter's members
     */
    private void setupAdapter() {
        adapter = new ContactListAdapter(getActivity(), new EntryActionAdapter() {
            @Override
            public void onContactGroupAction(View view, final Contact chattingParticipant,
                    int groupPosition, int childPosition) {
                actionHandler.showParticipantMenu(view, chattingParticipant, groupPosition, childPosition);
            }
        });
        setListAdapter(adapter);
    }

    /**
     * Applies each group's stored enabled flag to the list view. Positions must come from the
     * current snapshot.
     */
    private void expandSavedGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Object object = adapter.getGroup(i);
            if (object instanceof ContactGroup) {
                setGroupExpanded(i, ((ContactGroup) object).isEnabled());
            }
        }
    }

    /**
     * The adapter always gets a fresh copy, so pruning and sorting never touch contactList. With
     * no list set, the old snapshot stays. Preferences are read on each refresh, so changes apply
     * on the next loadContacts.
     */
    private void refreshContacts() {
        if (contactList != null) {
            contactListSnapshot = contactList.copy();
            applyOnlineFilter();
            applySortOrder();
        }
    }

    private void applyOnlineFilter() {
        if (preferences.isOnlineContactsOnly()) {
            contactListSnapshot.pruneAll();
        }
    }

    private void applySortOrder() {
        if (preferences.isSortContacts()) {
            contactListSnapshot.sortAll();
        }
    }

    /**
     * Binds whatever snapshot exists, which is null if no list was ever set.
     */
    private void bindAdapter() {
        adapter.setContacts(contactListSnapshot);
    }

    /**
     * Hook called once the view has been created, before the adapter is set
     * up. Does nothing by default.
     */
    protected void onDataReady() {
    }

    /**
     * Handler for when a conversation is selected. Implementing
     * classes must override this method to properly react to opening or
     * switching a conversation view
     * 
     * @param selectedParticipant
     *            The contact that was selected
     */
    abstract void onConversationSelected(Contact selectedParticipant);

    /**
     * The snapshot is rebuilt before expansion is replayed, so group positions match the new rows.
     * Uses adapter, so it must not be called before onViewCreated has run setupAdapter.
     */
    protected void setContactList(ContactList list) {
        contactList = list;
        loadContacts();
        expandSavedGroups();
    }

    protected void loadContacts() {
        refreshContacts();
        bindAdapter();
    }

    /**
     * Get the list of contacts being used by this fragment
     * 
     * @return The contact list set on this fragment
     */
    public ContactList getContactList() {
        return contactList;
    }

    /**
     * Get the instance of the {@link MessengerDatabase} created by this
     * fragment
     * 
     * @return The instance of the messenger database
     */
    public MessengerDatabase getDatabase() {
        return database;
    }

    /**
     * Gets the {@link ContactListAdapter} that binds the {@link ContactList} to
     * the {@link ExpandableListView}
     * 
     * @return the backing contact list adapter
     */
    public ContactListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Any non-negative child position opens that contact, and the click is consumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView view, View v, int groupPosition,
            int childPosition, long id) {
        boolean result = false;
        if (groupPosition >= 0 && childPosition >= 0) {
            Log.d("AbstractContactListFragment",
                    "Is a two way conversation, using adapter to get contact");
            Contact participant = (Contact) adapter.getChild(
                    groupPosition, childPosition);
            onConversationSelected(participant);
            result = true;
        }

        return result;
    }

    /**
     * The host activity must be a BaseActivity, or this cast throws.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        activity = (BaseActivity) getActivity();

        database = MessengerDatabase.getInstance(getActivity());
        preferences = AppPreferences.getInstance(getActivity());

        actionHandler = new ContactActionMenu(getActivity(), 0);
    }

    /**
     * Top-level rows below the snapshot's contact count are treated as single contacts and open a
     * conversation. Other rows return false, so the list expands or collapses them. Needs a
     * snapshot, so setContactList must have run first.
     */
    @Override
    public boolean onGroupClick(ExpandableListView view, View v, int groupPosition, long id) {
        boolean result = false;
        if (groupPosition < contactListSnapshot.getContactCount()) {
            Log.d("AbstractContactListFragment",
                    "Is a group conversation, using contactlist to get contact");
            Contact chattingParticipant = contactListSnapshot.getContact(groupPosition);
            onConversationSelected(chattingParticipant);
            result = true;
        }
        return result;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        updateGroupExpansion(groupPosition, false);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        updateGroupExpansion(groupPosition, true);
    }

    /**
     * onDataReady runs before setupAdapter, so overrides there cannot use getAdapter() yet.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupGroupIndicator();
        onDataReady();
        setupAdapter();
    }
}
