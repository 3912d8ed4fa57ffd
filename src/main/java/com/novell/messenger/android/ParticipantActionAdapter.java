package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;

/**
 * Only onContactAction stays abstract; status, group and conversation callbacks are ignored unless
 * a subclass overrides them.
 */
public abstract class ParticipantActionAdapter implements ActionListener
{
    @Override 
    public void onStatusAction(View v, StatusItem status)
    {
        // Not supported, subclasses should override
    }
    
    @Override 
    public void onContactGroupAction(View v, Contact contact, int groupPos, int childPos)
    {
        // Not supported, subclasses should override
    }

    @Override
    public void onConversationAction(View v, Conversation conv, int position)
    {
        // Not supported, subclasses should override
    }
}
