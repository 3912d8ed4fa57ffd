/*
 * Builds the header view shown above a contact's details and fills it with the contact's name,
 * status text and presence icon. bindContact stores the contact and binds everything. bindStatus
 * can be called again later to refresh only the status and presence.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.util.AvatarHelper;

public class ContactHeaderView {
    
    private final Context context;
    private final View view;
    
    private final TextView nameView;
    private final ImageView presenceView;
    private final TextView statusView;
    /**
     * Null until bindContact runs. bindStatus dereferences it, so bindStatus must not be called
     * first.
     */
    private Contact contact;

    public ContactHeaderView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        // The parent only supplies layout parameters; the header is not attached to it, since the
        // details list adds it as a header view.
        this.view = inflater.inflate(R.layout.details_header, parent, false);
        assert this.view != null;
        
        this.context = context;
        
        // The views are looked up once here and reused by every later bind.
        this.nameView = (TextView) this.view.findViewById(R.id.displayNameText);
        this.presenceView = (ImageView) this.view.findViewById(R.id.presenceImageView);
        this.statusView = (TextView) this.view.findViewById(R.id.statusText);
    }

    private void bindName() {
        String name = contact.getDisplayName();
        
        this.nameView.setText(name);
    }

    public View getView() {
        return view;
    }

    public void bindContact(Contact contact) {
        this.contact = contact;
        
        bindName();
        bindStatus();
    }

    /**
     * The status text comes from the contact using the app's resources, and the presence icon
     * comes from AvatarHelper for the contact's presence value.
     */
    public void bindStatus() {
        String statusText = contact.getDisplayStatus(context.getResources());
        this.statusView.setText(statusText);
        
        Drawable presenceDrawable = AvatarHelper.getPresenceDrawable(context, contact.getPresence());
        this.presenceView.setImageDrawable(presenceDrawable);
    }
}
