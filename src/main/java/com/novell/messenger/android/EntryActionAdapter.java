package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

/**
 * onContactGroupAction stays abstract, so subclasses must implement it; the other three callbacks
 * do nothing by default.
 */
public abstract class EntryActionAdapter implements ActionListener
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
    public void onConversationAction(View v, Conversation conv, int position)
    {
        // Not supported, subclasses should override
    }
}
