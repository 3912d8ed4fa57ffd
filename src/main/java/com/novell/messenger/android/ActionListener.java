/*
 * Callback contract for quick-action triggers: each method gets the tapped view plus a status, a
 * contact, a contact with group and child positions, or a conversation with its list position.
 */
package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

public interface ActionListener
{
    public void onStatusAction(View v, StatusItem status);
    public void onContactAction(View v, Contact contact);
    public void onContactGroupAction(View v, Contact contact, int groupPos, int childPos);
    public void onConversationAction(View v, Conversation conv, int position);
}
