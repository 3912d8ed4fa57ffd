/*
 * Renders the items of one SectionAdapter section as contact rows, each with a name, status,
 * presence icon and an optional quick-action button. createView inflates a fresh row on every
 * call, with no view recycling. It returns null for any item that is not a Contact.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.util.AvatarHelper;

public class ContactSectionAdapter extends SectionAdapter.Section {

    private Context context;
    private ActionListener listener;

    /**
     * header and headerResourceId are handed straight to the base Section.
     */
    public ContactSectionAdapter(Context context, String header, int headerResourceId, ActionListener listener) {
        super(header, headerResourceId);

        this.context = context;
        this.listener = listener;
    }

    /**
     * The contact parameter is final because the click listener captures it and reports it
     * together with the tapped icon view.
     */
    private View createContactView(final Contact contact) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact, null);
        assert view != null;

        TextView displayNameView = (TextView) view.findViewById(R.id.displayNameText);
        ImageView presenceView = (ImageView) view.findViewById(R.id.presenceImageView);

        TextView statusView = (TextView) view.findViewById(R.id.statusText);

        AvatarHelper.bindContact(context, presenceView, displayNameView, statusView, contact);

        View actionButton = view.findViewById(R.id.quickActionButton);

        if (listener != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onContactAction(v.findViewById(R.id.quickActionIcon), contact);
                }
            });
        } else {
            // Without a listener the button is hidden and takes no space.
            actionButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public View createView(int position) {
        Object item = getItem(position);
        View result = null;

        if (item instanceof Contact)
            result = createContactView((Contact) item);

        return result;
    }
}
