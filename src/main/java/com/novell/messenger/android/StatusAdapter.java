package com.novell.messenger.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.StatusItem;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.ContactList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base adapter that renders presence StatusItems as rows; subclasses decide which of the two
 * layouts getView and dropdowns use. buildView fetches the item and swaps in the custom item when
 * the current-status layout shows the -100 entry. It then inflates a view if none was passed and
 * runs bindItem, which fills the presence icon, the text, the optional quick-action button and the
 * active contact's display name. The first constructor leaves items null until setItems and keeps
 * a listener. The second constructor takes items but no listener, so quick-action buttons stay
 * hidden.
 */
public abstract class StatusAdapter extends BaseAdapter {

    private Resources resources;
    private LayoutInflater inflater;
    private ActionListener listener;
    private List<StatusItem> items;
    private MessengerDatabase database;

    /* Supports generating the "current status" view */
    private StatusItem customItem;

    /**
     * Delegates with a null list and sets the listener afterwards; rows stay empty until setItems
     * is called.
     */
    public StatusAdapter(Context context, ActionListener listener) {
        this(null, context);
        this.listener = listener;
    }

    public StatusAdapter(List<StatusItem> items, Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        database = MessengerDatabase.getInstance(context);
        this.items = items;
    }

    /**
     * The custom-item swap happens only for the current-status layout, so setCustomItem should be
     * called before a -100 entry is shown there.
     */
    private View buildView(int position, View view, int layoutId) {
        StatusItem item = (StatusItem) getItem(position);
        // -100 marks the custom status entry
        if (isCurrentView(layoutId) && item.getStatusCode() == -100)
            item = customItem;
        // A passed-in view is reused as is, so it must have come from the same layoutId.
        if (view == null)
            view = inflater.inflate(layoutId, null);
        assert view != null;
        bindItem(view, item);
        return view;
    }

    /**
     * Looks up the active contact in the database on every bind; layouts without a displayNameText
     * view skip the lookup.
     */
    private void bindDisplayName(View view) {
        TextView nameView = view.findViewById(R.id.displayNameText);
        if (null != nameView) {
            int contactId = database.getActiveContactId();
            Contact contact = database.getContactById(contactId);
            if (null != contact)
                nameView.setText(contact.getDisplayName());
        }
    }

    private void bindItem(View view, final StatusItem item) {
        bindPresence(view, item);
        bindStatusText(view, item);
        bindQuickAction(view, item);
        bindDisplayName(view);
    }

    private boolean isCurrentView(int layoutId) {
        return R.layout.status_picker_current_view == layoutId;
    }

    /**
     * Codes other than 2, 3, 4, 1 and -100 give an empty label.
     */
    private String statusLabel(StatusItem item) {
        String label = "";
        switch (item.getStatusCode()) {
            case 2:
                label = resources.getString(R.string.online);
                break;
            case 3:
                label = resources.getString(R.string.busy);
                break;
            case 4:
                label = resources.getString(R.string.away);
                break;
            case 1:
                label = resources.getString(R.string.appear_offline);
                break;
            case -100:
                label = resources.getString(R.string.custom_status_item);
                break;
        }
        return label;
    }

    /**
     * The view is made visible first because a reused row may have been hidden for a -100 entry.
     * INVISIBLE keeps the icon's space, and any unlisted code, including 1, shows the offline
     * icon.
     */
    private void bindPresence(View view, StatusItem item) {
        ImageView imageView = view.findViewById(R.id.presenceImageView);
        imageView.setVisibility(View.VISIBLE);

        switch (item.getStatusCode()) {
            case 2:
                imageView.setImageResource(R.drawable.online);
                break;
            case 3:
                imageView.setImageResource(R.drawable.busy);
                break;
            case 4:
                imageView.setImageResource(R.drawable.away);
                break;
            case -100:
                imageView.setVisibility(View.INVISIBLE);
                break;
            default:
                imageView.setImageResource(R.drawable.offline);
                break;
        }
    }

    /**
     * Each click handler captures its own row's item, and quickActionIcon is looked up inside the
     * clicked button.
     */
    private void bindQuickAction(View view, final StatusItem item) {
        View button = view.findViewById(R.id.quickActionButton);
        if (button != null) {
            if (listener != null) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onStatusAction(view.findViewById(R.id.quickActionIcon), item);
                    }
                });
            } else
                button.setVisibility(View.GONE);
        }
    }

    private void bindStatusText(View view, StatusItem item) {
        TextView textView = view.findViewById(R.id.statusText);
        String statusText = item.getStatusText();
        // The custom entry always shows its label rather than its own text, and an item with empty
        // or null text falls back to its label.
        if (statusText == null || statusText.length() == 0 || item.getStatusCode() == -100)
            statusText = statusLabel(item);
        textView.setText(statusText);
        // getTextColor returns a color resource id, which subclasses override; it is resolved here
        // on every bind.
        textView.setTextColor(resources.getColor(getTextColor()));
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts the stored list in place, which is the caller's list, by ascending statusRank and then
     * by text, ignoring case. For example, ranks 1 and 3 compare as -1, so the rank-1 item comes
     * first. Items with equal rank must have non-null text.
     */
    void sortItems() {

        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                StatusItem item1 = (StatusItem) first;
                StatusItem item2 = (StatusItem) second;

                int rank1 = ContactList.statusRank(item1.getStatusCode());
                int rank2 = ContactList.statusRank(item2.getStatusCode());
                if (rank1 == rank2)
                    return item1.getStatusText().compareToIgnoreCase(item2.getStatusText());
                else
                    return rank1 >= rank2 ? 1 : -1;
            }
        });
        notifyDataSetChanged();
    }

    int getTextColor() {
        return R.color.generic_black;
    }

    public View getItemView(int position, View view) {
        return buildView(position, view, R.layout.status_item);
    }

    public View getPickerView(int position, View convertView) {
        return buildView(position, convertView, R.layout.status_picker_current_view);
    }

    public void setCustomItem(StatusItem citem) {
        customItem = citem;
    }

    public void setItems(List<StatusItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public boolean isEmpty() {
        // Only a null list counts as empty; an empty list set through setItems does not.
        return items == null;
    }
}
