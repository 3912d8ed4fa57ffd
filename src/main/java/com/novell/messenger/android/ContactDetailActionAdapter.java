/*
 * Base for listeners that act only on contact-mode entries: all four ActionListener callbacks do
 * nothing here, and onContactModeAction is the one abstract method.
 */
package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;

public abstract class ContactDetailActionAdapter implements ActionListener
{
    @Override
    public void onStatusAction(View v, StatusItem status)
    {
        // Not supported, subclasses should override
    }

    @Override
    public void onContactAction(View v, Contact contact)
    {
        // Not supported, subclasses should override
    }

    @Override
    public void onContactGroupAction(View v, Contact contact, int groupPos, int childPos)
    {
        // Not supported
    }

    @Override
    public void onConversationAction(View v, Conversation conv, int position)
    {
        // Not supported
    }

    /**
     * Gets the tapped view, the contact and a message, the same three arguments
     * ContactActionMenu.showContactModeMenu takes.
     */
    public abstract void onContactModeAction(View v, Contact contact, Message message);
}
