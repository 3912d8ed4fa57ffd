/*
 * Search fragment for the invite screen. Its cancel button empties the query and brings back the
 * contacts list. A chosen result is first stored in the database if it is not saved yet, then sent
 * with the activity-supplied conversation to InviteActivity.sendInvite.
 */
package com.novell.messenger.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

public class InviteSearchFragment extends SearchFragment {
    private Conversation conversation;

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    private void closeSearch() {
        InviteActivity activity = (InviteActivity)getActivity();
        activity.showContacts();
    }

    @Override
    public boolean hasConversationSection() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button clearSearchButton = (Button)view.findViewById(R.id.cancelButton);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is emptied before switching, so reopening search starts blank.
                getSearchText().setText("");
                closeSearch();
            }
        });

        // Lets result rows open a context menu.
        registerForContextMenu(getResultsList());
    }

    @Override
    void onItemSelected(Object value) {
        // Assumes every search result is a Contact.
        Contact participant = (Contact)value;
        // A directory hit not yet stored (id -1) is stored first, as opening a search result does.
        if (participant.getId() == -1)
            participant.setId(getDatabase().saveContact(participant.getDistinguishedName(), participant.getDisplayName(), participant.getPresence(), participant.getStatusText()));
        // By this point the contact has a database id, either an existing one or the one
        // saveContact just returned in place of -1.
        InviteActivity activity = (InviteActivity)getActivity();
        activity.sendInvite(conversation, participant);
    }
}
