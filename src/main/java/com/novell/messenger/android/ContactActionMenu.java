/*
 * Builds one QuickAction popup per instance, with items fixed at construction by menuId, and
 * offers show methods for status, contact, contact-mode, participant and conversation targets.
 * Each show method installs its own click listener on the shared popup before showing it, so only
 * the listener from the latest show call receives clicks, and only the action ids named in that
 * method's switch do anything. Status and contact removals go through the BaseActivity's service
 * with static result callbacks, which look up the current activity from the callback fragment when
 * the result arrives, show a toast and refresh the status window or contact list. Conversations
 * and contact details are opened through MessengerMain, with MessengerDatabase supplying the ids.
 */
package com.novell.messenger.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.CustomStatus;
import com.novell.messenger.android.service.ContactList.ContactGroup;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Provides quick action menus for contacts, conversations and statuses.
 */
public class ContactActionMenu
{
    /**
     * Resources of the activity given to the constructor, used only to load item labels and icons
     * while the menu is built.
     */
    private final Resources resources;
    /**
     * One popup shared by every show method; its items never change after buildMenu, while its
     * click listener is replaced on each show call.
     */
    private final QuickAction quickAction;
    /**
     * The owning activity; its service, callback fragment and fragment manager are what the
     * actions work through.
     */
    private final BaseActivity activity;

    /**
     * Returns the same BaseActivity as the field, typed as FragmentActivity; callers that need the
     * service cast it back.
     */
    private FragmentActivity getActivity()
    {
        return activity;
    }
    
    public ContactActionMenu(FragmentActivity activity, int menuId)
    {
        // The activity has to be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity) activity;
        this.resources = activity.getResources();
        quickAction = new QuickAction(activity);
        // Items are added only once, here, so a menu built with one id can never show another id's
        // items.
        buildMenu(menuId);
    }
    
    // Action ids: 1 view details, 2 add contact, 3 remove, 5 edit
    private void buildMenu(int menuId)
    {
        // Ids 0 and 1 give details plus remove, differing only in the remove label, and fit
        // showParticipantMenu, whose switch handles 1 and 3; ids 0 through 7 each have a branch,
        // and any other id leaves the popup with no items.
        if (menuId == 0)
        {
            ActionItem item = new ActionItem(1, resources.getString(R.string.view_details), resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(item);
            ActionItem item1 = new ActionItem(3, resources.getString(R.string.remove_contact), resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(item1);
        }
        else if (menuId == 1)
        {
            ActionItem item = new ActionItem(1, resources.getString(R.string.view_details), resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(item);
            ActionItem item1 = new ActionItem(3, resources.getString(R.string.remove), resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(item1);
        }
        else if (menuId == 2 || menuId == 3)
        {
            // For ids 2 and 3 remove is the only item, so with showConversationMenu only its
            // action 3 branch can fire.
            ActionItem item2 = new ActionItem(3, resources.getString(R.string.remove), resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(item2);
        }
        else if (menuId == 4)
        {
            // Id 4 offers only details, which showContactMenu, showParticipantMenu and
            // showConversationMenu all handle as action 1.
            ActionItem item = new ActionItem(1, resources.getString(R.string.view_details), resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(item);
        }
        else if (menuId == 6)
        {
            // Id 6 pairs details with add contact, exactly the two actions showContactMenu
            // handles.
            ActionItem item = new ActionItem(1, resources.getString(R.string.view_details), resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(item);
            ActionItem item2 = new ActionItem(2, resources.getString(R.string.add_contact), resources.getDrawable(R.drawable.ic_action_add));
            quickAction.addActionItem(item2);
        }
        else if (menuId == 5)
        {
            // Id 5 reuses action 1 under a view-conversation label; showContactModeMenu treats
            // action 1 as opening the conversation, not details.
            ActionItem item = new ActionItem(1, resources.getString(R.string.view_conversation), resources.getDrawable(R.drawable.ic_action_details));
            quickAction.addActionItem(item);
        }
        else if (menuId == 7) 
        {
            // Id 7 offers edit and remove, matching the 5 and 3 cases of showStatusMenu.
            ActionItem item2 = new ActionItem(5, resources.getString(R.string.edit),
                    resources.getDrawable(R.drawable.ic_action_edit));
            quickAction.addActionItem(item2);
            ActionItem item = new ActionItem(3, resources.getString(R.string.remove), 
                    resources.getDrawable(R.drawable.ic_action_delete));
            quickAction.addActionItem(item);        
        }

        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Wraps the status in a CustomStatus passed as the "custom_status" extra and starts
     * StatusEditActivity for a result under request code 4, so the result comes back to this
     * menu's activity.
     */
    private void editStatus(StatusItem status)
    {
        Intent editIntent = new Intent(activity, StatusEditActivity.class);
        CustomStatus custom =  new CustomStatus(status);
        editIntent.putExtra("custom_status", custom);
        activity.startActivityForResult(editIntent, 4);
    }
    
    /**
     * Static, so it keeps no reference to the menu or its activity; it holds the removed status
     * for the success message and reaches the activity only through the callback fragment.
     */
    private static class RemoveStatusCallback extends ResultCallback<Void>
    {
        private StatusItem status;
        
        public RemoveStatusCallback(StatusItem status, RetainedFragment callbackFragment)
        {
            super(callbackFragment);
            this.status = status;
        }

        @Override
        public void onError(int statusCode, Throwable statusThrowable)
        {
            // The activity is taken from the fragment when the result arrives, not when the
            // request was made; if it is null or not resumable, the error is dropped without a
            // message.
            final BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) 
            {
                String statusString = activity.getResources().getString(R.string.error_removing_status);
                // The status code is shown in hex with a prefix, e.g. 255 becomes "0xff", and
                // substituted into the error string.
                final CharSequence message = 
                        String.format(statusString, String.format("%#x", statusCode));
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                toast.show();
            }               
        }

        @Override
        public void onSuccess(Void result)
        {
            final BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) 
            {
                String statusString = activity.getResources().getString(R.string.removed_status);
                statusString = String.format(statusString, status.getName());
                Toast toast = Toast.makeText(activity, statusString,
                        Toast.LENGTH_SHORT);
                toast.show();
                // Refresh the statuses shown in the status window
                StatusWindowFragment statusWindow = (StatusWindowFragment) activity.getSupportFragmentManager().findFragmentById(R.id.statusWindowFragment);
                // The status window is refreshed from the service's current presence list only
                // when that fragment is part of the activity's layout.
                if (statusWindow != null)
                    statusWindow.setStatuses(activity.getService().getRawPresenceList());
            }               
        }
    }

    private void removeStatus(StatusItem status)
    {
        // The removal runs through the service; the outcome arrives later in RemoveStatusCallback,
        // not as a return value here.
        activity.getService().removeStatusItem(status, new RemoveStatusCallback(status, activity.getCallbackFragment()));
    }
    
    public void showStatusMenu(View anchor, final StatusItem status)
    {
        // Replaces any listener installed by an earlier show call; action 3 removes with no
        // confirmation, action 5 opens the editor, and other ids are ignored.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
               switch (actionId)
               {
                   case 3:
                       removeStatus(status);
                       break;
                   case 5:
                       editStatus(status);
                       break;
               }
            }
        });
        quickAction.show (anchor);
    }
    
    private void addContact(final Contact contact)
    {
        // With at least one group in the contact tree, a FolderPickerDialog (mode 2) lets the user
        // choose a folder; with zero groups the contact is added directly with a null group.
        int groups = ((BaseActivity) getActivity()).getService().getContactTree().getGroupCount();
        if (groups > 0)
            FolderPickerDialog.newInstance(2, contact).show(
                    getActivity().getSupportFragmentManager(), 
                    "ChooseContacts");
        else
            ((BaseActivity) getActivity()).addContact(contact, null);
    }
    
    public void showContactMenu(View anchor, final Contact contact)
    {
        // Handles 1 (details) and 2 (add); remove or edit items, if present in this menu, do
        // nothing here.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
               switch (actionId)
               {
                   case 1:
                       MessengerMain.openContactDetails(getActivity(), contact);
                       break;
                   case 2:
                       addContact(contact);
                       break;
               }
            }
        });
        quickAction.show (anchor);
    }

    /**
     * Result handler for removeContactFromGroup; like the status callback it looks the activity up
     * through the fragment when the result arrives.
     */
    private static class AddContactCallback extends ResultCallback<Void>
    {
        private final Contact contact;
        /**
         * May be null when removeContactFromGroup could not resolve a group; the same value goes
         * to the service call and the local list update.
         */
        private final String groupName;
        
        public AddContactCallback(Contact contact, String groupName, RetainedFragment callbackFragment)
        {
            super(callbackFragment);
            this.contact = contact;
            this.groupName = groupName;
        }
        
        @Override
        public void onError(int statusCode, Throwable statusThrowable)
        {
            final BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) 
            {
                String statusString = activity.getResources().getString(R.string.error_adding_contact);
                final CharSequence message = 
                        String.format(statusString, String.format("%#x", statusCode));
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        public void onSuccess(Void result)
        {
            final BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) 
            {
                String statusString = activity.getResources().getString(R.string.removed_contact);
                // Fills the removed-contact message with the contact's display name.
                statusString = String.format(statusString, contact.getDisplayName());
                Toast toast = Toast.makeText(activity, statusString,
                        Toast.LENGTH_SHORT);
                toast.show();
                // Update the contact list fragment
                ContactListFragment contactListFragment = (ContactListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
                if (contactListFragment != null) 
                {
                    // The local contact list model drops the contact under the same group name
                    // first, and loadContacts then redraws the list from that model.
                    contactListFragment.getContactList().removeContact(contact, groupName);
                    contactListFragment.loadContacts();
                }
            }            
        }

    }
    
    private void openConversation(Contact contact, Message message)
    {
        // An id of -1 marks a contact not yet stored locally; such a contact is saved before the
        // lookup below.
        long rowId = contact.getId();
        MessengerDatabase database = MessengerDatabase.getInstance(getActivity());
        // Store the contact first if it is not in the database yet
        if (rowId == -1L)
            database.saveContact(contact.getDistinguishedName(), contact.getDisplayName(), contact.getPresence(), contact.getStatusText());
        // The conversation is found by distinguished name, which works whether the contact was
        // already stored or was just saved; the row must exist before this lookup.
        int conversationId = database.getConversationId(contact.getDistinguishedName());
        MessengerMain.openConversation(getActivity(), conversationId, message);
   }
    
    public void showContactModeMenu(View anchor, final Contact contact, final Message message)
    {
        // Only action 1 does anything; it opens the conversation with the contact, storing the
        // contact first if needed, and passes the message along.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
               switch (actionId)
               {
                   case 1:
                       openConversation(contact, message);
                       break;
               }
            }
        });
        quickAction.show (anchor);
    }
    
    private void removeContactFromGroup(final Contact contact, final int group, final int child)
    {
        final String groupName;
        // Look at which group was selected
        ContactListFragment contactListFragment = (ContactListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        Object groupObj;
        // A group name is taken only if the contact list fragment exists, the adapter's item at
        // that group position is a ContactGroup, and the child position is not -1; e.g. child -1
        // yields a null name. Because of the && order, getGroup is never called when the fragment
        // is absent.
        if (contactListFragment != null
                && (groupObj = contactListFragment.getAdapter().getGroup(group)) instanceof ContactGroup
                && child != -1)
            groupName = ((ContactGroup) groupObj).getName();
        else
            groupName = null;
        // The callback receives the same group name, so its success handler removes the contact
        // from the matching group locally.
        activity.getService().removeContactFromGroup(contact, groupName, new AddContactCallback (contact, groupName, activity.getCallbackFragment()));            
    }
    
    /**
     * Action 3 goes to removeContactFromGroup with the positions given to this call; action 1 opens
     * details.
     */
    public void showParticipantMenu(View anchor, final Contact contact, final int groupPosition, final int childPosition)
    {
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
               switch (actionId)
               {
                   case 3:
                       removeContactFromGroup(contact, groupPosition, childPosition);
                       break;
                   case 1:
                       MessengerMain.openContactDetails(getActivity(), contact);
                       break;
               }
            }
        });
        quickAction.show (anchor);
    }

    private void confirmLeaveConversation(final Conversation conversation)
    {
        // Only the positive button acts: it leaves the conversation and then removes it; cancel
        // just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.leave_conversation_confirmation)
                .setPositiveButton(R.string.confirm_remove,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // leave group 
                                MessengerMain.leaveConversation(activity, conversation);
                                MessengerMain.removeConversation(getActivity(), conversation);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing.
                            }
                        }).setTitle(R.string.leave_conversation).create().show();
    }
    
    public void showConversationMenu(View anchor, final Conversation conversation)
    {
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
               switch (actionId)
               {
                   case 3:
                       // Only an active group conversation asks first; a one-to-one or inactive
                       // conversation is left and removed at once, in that order.
                       if (conversation.isGroup() && conversation.isActive())
                       {
                           confirmLeaveConversation(conversation);
                       }
                       else
                       {
                           MessengerMain.leaveConversation(activity, conversation);
                           MessengerMain.removeConversation(activity, conversation);
                       }
                       break;

                   case 1:
                       // The details target is the contact stored for this conversation's id.
                       Contact contact = MessengerDatabase.getInstance(getActivity()).getContactForConversation(conversation.getId());
                       MessengerMain.openContactDetails(getActivity(), contact);
                       break;
               }
            }
        });
        quickAction.show (anchor);
    }
}
