package com.novell.messenger.android;

import android.view.View;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;

/**
 * onConversationAction stays abstract for subclasses; the status, contact and group callbacks do
 * nothing by default.
 */
public abstract class ContactActionAdapter implements ActionListener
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
    public void onContactGroupAction(View v, Contact contact, int group, int child)
    {
        // Not supported, subclasses should override
    }
}
