package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

/**
 * onStatusAction stays abstract for subclasses; the contact, group and conversation callbacks do
 * nothing unless overridden.
 */
public abstract class ConversationActionAdapter implements ActionListener
{
    @Override 
    public void onContactAction(View v, Contact contact)
    {
        // Not supported, subclasses should override
    }
   
    @Override 
    public void onContactGroupAction(View v, Contact contact, int group, int child)
    {
        // Not supported, subclasses should override
    }

    @Override 
    public void onConversationAction(View v, Conversation conv, int position)
    {
        // Not supported, subclasses should override
    }

}
