/*
 * Backs the conversation list. Each row shows the other participant or a group title, a preview of
 * the last message, an unread-count badge, a highlight for the selected conversation and an
 * optional quick-action button. setConversations reads the current user's contact ID from the
 * database. Every per-row choice that separates the user from others (message prefix, group title,
 * which contact to show) compares against that ID. getView recycles rows through a ViewHolder kept
 * in the view's tag, then runs bindRow and bindQuickAction.
 */
package com.novell.messenger.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.util.AvatarHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    /**
     * Stays -1 until setConversations reads the active contact ID.
     */
    private int currentUserId = -1;
    /**
     * -1 highlights no row; setSelectedId changes it and redraws.
     */
    private int selectedId = -1;
    
    /**
     * Starts as an immutable empty list, so getCount returns 0 before any data arrives.
     * setConversations stores the caller's list itself, and removeConversation then edits that
     * list in place.
     */
    List<Conversation> conversations = Collections.emptyList();
    private Context context;
    
    private final ActionListener listener;

    public ConversationAdapter(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    private View bindRow(View view, Conversation conversation) {
        ViewHolder holder = getViewHolder(view);
        
        bindContactViews(holder, conversation);
        bindConversationText(holder.conversationView, conversation);
        bindUnreadBadge(holder.badgeView, conversation);
        bindHighlight(view, conversation);
        
        return view;
    }

    /**
     * Looks up the four child views once per inflated row and caches them in the tag, so recycled
     * rows skip the findViewById calls.
     */
    private ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.displayNameText);
            holder.presenceView = (ImageView) view.findViewById(R.id.presenceImageView);
            holder.conversationView = (TextView) view.findViewById(R.id.conversationText);
            holder.badgeView = (TextView) view.findViewById(R.id.badgeView);
            
            view.setTag(holder);
        }
        return holder;
    }

    /**
     * Empty when there is no last message or its text is empty, which makes bindConversationText
     * hide the preview line.
     */
    private String getConversationText(Conversation conversation) {
        Message lastMessage = conversation.getLastMessage();
        String result = "";
        
        if (lastMessage != null && !TextUtils.isEmpty(lastMessage.getText()))
            result = getMessageText(lastMessage);
        
        return result;
    }

    private String getMessageText(Message lastMessage) {
        String result = lastMessage.getText();
        
        // When the sender ID equals the current user's, the text gets the localized prefix string
        // and a space in front of it.
        if (isOwnMessage(lastMessage))
            result = context.getString(R.string.You_Prefix) + " " + result;
        return result;
    }

    private void bindQuickAction(View view, final Conversation conversation, final int position) {
        View actionButton = view.findViewById(R.id.quickActionButton);
        
        // The anonymous listener captures this row's conversation and position. It is rebound on
        // every getView, so a recycled row reports the item it currently shows.
        if (listener != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onConversationAction(v.findViewById(R.id.quickActionIcon), conversation, position);
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private void bindConversationText(TextView conversationView, Conversation conversation) {
        String conversationText = getConversationText(conversation);
        
        if (TextUtils.isEmpty(conversationText))
            conversationView.setVisibility(View.GONE);
        else {
            conversationView.setText(conversationText);
            conversationView.setVisibility(View.VISIBLE);
        }
    }

    private void bindContactViews(ViewHolder holder, Conversation conversation) {
        // Group rows show a joined name list and a group icon that reflects whether the
        // conversation is active. One-to-one rows bind the first other participant, with no status
        // view.
        if (conversation.isGroup()) {
            String title = buildContactNames(conversation);
            
            AvatarHelper.setGroupTitle(context, holder.nameView, title);
            AvatarHelper.setGroupIcon(context, holder.presenceView, conversation.isActive());
        } else {
            Contact contact = findOtherContact(conversation);
            
            AvatarHelper.bindContact(context, holder.presenceView, holder.nameView, null, contact);
        }
    }

    private void appendYou(StringBuilder builder) {
        String prefix = context.getString(R.string.you);

        appendName(builder, prefix);
    }
    
    private void appendName(StringBuilder builder, String contactName) {
        // Inserts ", " only between entries, never before the first one.
        if (builder.length() == 0)
            builder.append(contactName);
        else {
            builder.append(", ");
            builder.append(contactName);
        }
    }

    private boolean isCurrentUser(Contact contact) {
        return contact.getId() == currentUserId;
    }

    /**
     * Returns the first participant whose ID differs from the current user's. If there is none, a
     * new empty Contact is returned, so bindContact never receives null.
     */
    private Contact findOtherContact(Conversation conversation) {
        Contact result = null;
        
        Iterator<Contact> contacts = conversation.getContacts().iterator();
        while (contacts.hasNext()) {
            Contact contact = contacts.next();
            
            if (contact.getId() != currentUserId) {
                result = contact;
                break;
            }
        }
        
        if (result == null)
            result = new Contact();
            
        return result;
    }

    private void bindHighlight(View view, Conversation conversation) {
        if (conversation.getId() == selectedId)
            view.setBackgroundResource(R.drawable.highlight);
        else
            view.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift as the
     * count appears and disappears.
     */
    private void bindUnreadBadge(TextView badgeView, Conversation conversation) {
        int count = conversation.getUnreadCount();
        
        if (count > 0) {
            badgeView.setText(String.valueOf(count));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isOwnMessage(Message lastMessage) {
        return lastMessage.getFromId() == currentUserId;
    }

    /**
     * Lists every participant except the current user, using the distinguished name when the
     * display name is empty, and always appends the localized "you" word last. Example:
     * participants with IDs 5 (the user), 7 named A, and 9 with no display name give "A,
     * <distinguished name of 9>, you". With only the user present, the title is just the "you"
     * string.
     */
    private String buildContactNames(Conversation conversation) {
        StringBuilder builder = new StringBuilder("");
        
        for (Contact contact : conversation.getContacts()) {
            if (!isCurrentUser(contact)) {
                String name = contact.getDisplayName(); 
                
                appendName(builder, TextUtils.isEmpty(name) ? contact.getDistinguishedName() : name);
            }
        }
        
        appendYou(builder);
        
        return builder.toString();
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        
        notifyDataSetChanged();
    }
    
    /**
     * Removes the first conversation with that ID. The break is required because changing the list
     * during a for-each loop would throw on the next iteration. The view is refreshed even when no
     * ID matched.
     */
    public void removeConversation(long conversationId) {
        for (Conversation conversation : this.conversations) {
            if (conversation.getId() == conversationId) {
                this.conversations.remove(conversation);
                
                break;
            }
        }
        
        notifyDataSetChanged();
    }
    
    public void setConversations(List<Conversation> conversations) {
        currentUserId = MessengerDatabase.getInstance(context).getActiveContactId();
        
        this.conversations = conversations;
        
        notifyDataSetChanged();
    }

    public Conversation getConversation(int position) {
        return conversations.get(position);
    }
    
    @Override
    public int getCount() {
        return this.conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return getConversation(position);
    }

    @Override
    public long getItemId(int position) {
        return getConversation(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.conversation_contact, parent, false);
        }
        
        Conversation conversation = getConversation(position);
        view = bindRow(view, conversation);
        bindQuickAction(view, conversation, position);
        
        return view;
    }

    private static class ViewHolder {
        public TextView nameView;
        public ImageView presenceView;
        public TextView conversationView;
        public TextView badgeView;
    }

}
