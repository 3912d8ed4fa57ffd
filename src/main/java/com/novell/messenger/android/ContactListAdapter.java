/*
 * Feeds a ContactList to an expandable list whose group positions hold the ungrouped contacts
 * first and then the folders. A group position below the contact count is a single contact with no
 * children. A higher position, minus that count, indexes a folder whose contacts are its children.
 * Contact rows at both levels share bindView, and the two kinds of group are reported as separate
 * view types so recycled rows match their layout. IDs come from hash codes of distinguished names
 * and folder names.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.service.ContactList;
import com.novell.messenger.android.service.ContactList.ContactGroup;
import com.novell.messenger.android.util.AvatarHelper;

public class ContactListAdapter extends BaseExpandableListAdapter implements ExpandableListAdapter {

    /**
     * Null until setContacts is called. Only getGroupCount and isEmpty check for null, so the
     * other lookups need the list to be set.
     */
    private ContactList contacts;
    private Context context
        ;
    private ActionListener actionListener;
    
    public ContactListAdapter(Context context, ActionListener actionListener) {
        this.context = context;
        this.actionListener = actionListener;
    }
    
    /**
     * Replaces the whole list by reference and refreshes the view.
     */
    public void setContacts(ContactList contacts) {
        this.contacts = contacts;
        
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ContactGroup group = (ContactGroup) getGroup(groupPosition);
        if (group != null)
            return group.getContact(childPosition);
        else
            return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Contact contact = (Contact) getChild(groupPosition, childPosition);
        // Children are identified by the hash of their distinguished name, the same way top-level
        // contacts get their group IDs. The ID is 0 when the position yields no contact.
        return contact != null ? contact.getDistinguishedName().hashCode() : 0;
    }

    /**
     * A childPosition of -1 marks a top-level contact row fetched as a group; any other value
     * fetches a contact inside a folder. The same -1 is passed on to the quick-action listener so
     * it can tell the two cases apart.
     */
    private View bindView(View view, int groupPosition, int childPosition) {
        Contact contact;
        if (childPosition == -1)
            contact = (Contact) getGroup(groupPosition);
        else
            contact = (Contact) getChild(groupPosition, childPosition);
        
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.contact, null);
        }
        assert view != null;
        
        TextView displayNameView = (TextView) view.findViewById(R.id.displayNameText);
        TextView statusView = (TextView) view.findViewById(R.id.statusText);
        ImageView presenceView = (ImageView) view.findViewById(R.id.presenceImageView);
        
        if(childPosition==-1) {
	        // Top-level rows get a 6-pixel left margin on the presence icon. setMargins takes raw
	        // pixels, not density-independent units.
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) presenceView.getLayoutParams();
	        assert layoutParams != null;
	        layoutParams.setMargins(6, 0, 0, 0);
        }

        AvatarHelper.bindContact(context, presenceView, displayNameView, statusView, contact);
        
        // Copied into a final local so the click listener can capture it.
        final Contact target = contact;

        View actionButton = view.findViewById(R.id.quickActionButton);
        
        // Without a listener the button is removed from the layout entirely rather than left as an
        // empty space.
        if (actionListener != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onContactGroupAction(v.findViewById(R.id.quickActionIcon),
                            target,
                            groupPosition,
                            childPosition);
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        return view;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        return bindView(convertView, groupPosition, childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: with 3 top-level contacts, positions 0 to 2 have 0 children, and position 4
        // returns the contact count of folder 1.
        return groupPosition < contacts.getContactCount() ? 0 : contacts.getGroup(groupPosition
                - contacts.getContactCount()).getContactCount();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Child and group IDs are already hash-based, so they are passed through unchanged instead
        // of being combined.
        return childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return groupId;
    }

    // Top-level contacts come first, followed by the folders.
    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition < contacts.getContactCount() ? contacts.getContact(groupPosition) : contacts.getGroup(groupPosition
                - contacts.getContactCount());
    }

    @Override
    public int getGroupCount() {
        return contacts == null ? 0 : contacts.getContactCount() + contacts.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition < contacts.getContactCount() ? contacts.getContact(groupPosition).getDistinguishedName()
                .hashCode() : contacts.getGroup(groupPosition - contacts.getContactCount()).getName().hashCode();
    }
    @Override
    public int getGroupType(int groupPosition) {
        // Type 0 is a contact row and type 1 is a folder row. This matches the type count of 2
        // below, so the list keeps separate recycle pools for each.
        return groupPosition < contacts.getContactCount() ? 0 : 1;
    }
    
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (groupPosition < contacts.getContactCount()) {
            Contact contact = (Contact) getGroup(groupPosition);
            assert contact != null;

            convertView = bindView(convertView, groupPosition, -1);
        } else {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.folder, null);
            }
            assert convertView != null;

            TextView displayNameView = (TextView) convertView.findViewById(R.id.textView);
            
            ImageView indicatorImageView = (ImageView) convertView.findViewById(R.id.folderIndicator);
            // The indicator is reset on every bind because a recycled folder row may carry the
            // other state.
            if (isExpanded)
                indicatorImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.group_indicator));
            else
                indicatorImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.group_closed_indicator));
            
            ContactGroup group = (ContactGroup) getGroup(groupPosition);
            assert group != null;
            
            displayNameView.setText(group.getName());
        }
        return convertView;
    }    
    
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return contacts == null;
    }
}
