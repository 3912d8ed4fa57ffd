/*
 * Contact-list fragment for the invite screen: it keeps the conversation given by InviteActivity
 * and, when a contact is chosen, passes that conversation and contact to
 * InviteActivity.sendInvite.
 */
package com.novell.messenger.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

public class InviteContactsFragment extends AbstractContactListFragment {
    private Conversation conversation;

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.invite_contacts_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets list rows open a context menu.
        registerForContextMenu(getListView());
    }

    @Override
    void onConversationSelected(Contact contact) {
        // Assumes the host is always InviteActivity. The conversation is whatever setConversation
        // last stored, or null if it never ran.
        InviteActivity activity = (InviteActivity)getActivity();
        activity.sendInvite(conversation, contact);
    }
}
