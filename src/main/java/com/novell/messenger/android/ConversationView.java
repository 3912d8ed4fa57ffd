package com.novell.messenger.android;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessengerDatabase;

/**
 * View used to manage a conversation history.
 */
public class ConversationView 
  extends LinearLayout
  implements MessageObserver
{
  /**
   * Application UI: List of active messages in the conversation
   */
  private ListView messageList;
  
  /**
   * Adapter used to adapt conversation data to the list area.
   */
  private MessageAdapter messageAdapter;
  
  /**
   * The conversation shown in this view.
   */
  private Conversation conversation;

  /**
   * Saved initialization context
   */
  private Context context;
  
  /**
   * Saved attribute list
   */
  private AttributeSet attributes;

  /**
   * Conversation type we are initializing this view for.
   */
  private int mode;
  
  public ConversationView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);

    // Save the initialization values.
    this.context = context;
    // Kept but not used when building the list.
    attributes = attributeSet;
  }
  
  /**
   * If we have notifications for this conversation, clear them.
   */
  public void dismissNotifications() {
    if (conversation != null) {
      Contact contact = getContact();
      // Group conversations, and one-to-one ones whose contact is missing, are cleared by
      // conversation ID. Others are cleared by contact ID.
      if (conversation.isGroup() || contact == null) {
        getDbAccess().clearConversationNotifications(conversation.getId());
      }
      else {
        getDbAccess().clearContactNotifications((int)contact.getId());
      }
      
      // Cancel any notifications for this conversation
      NotificationManager manager = 
          (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Notifications are cancelled by tag with ID 0: the conversation GUID always, and the
      // contact's distinguished name for one-to-one conversations.
      manager.cancel(conversation.getGuid(), 0);

      if (contact != null)
        manager.cancel(contact.getDistinguishedName(), 0);
    }
  }
  
  /**
   * Look up the specified item ID and scroll the item into view if
   * it is in the message list. 
   * 
   * @param itemId the adapter's item ID of the message to show
   */
  public void scrollToItemId(long itemId) {
    // This is a linear scan. If no item has the ID, the selection is left unchanged.
    final int count = messageList.getCount();
    
    // Iterate through the adapter data to find the item with the
    // corresponding item ID.
    // Once we find the item, make it the next item in the list
    // (This will make it visible if its not in the current group of items.)
    for (int i = 0; i < count; i++) {
      if (messageList.getItemIdAtPosition(i) == itemId) {
        messageList.setSelection(i);
        break;
      }
    }    
  }
  
  /**
   * Set up a conversation for this UI.
   * 
   * @sideEffect the conversation data is updated
   * @sideEffect New adapters added for ListViews
   * 
   * @param conversation the conversation to show
   * @param type the type of view we want to add
   */
  public void setConversation(Conversation conversation, int type) {
    this.conversation = conversation;
    
    // Kept so setConversationObj can reuse the same type.
    mode = type;
    
    // Set up list view
    if (messageList == null) {
      // Views and the adapter are created only on the first call; later calls just switch the
      // conversation.
      messageList = (ListView)findViewById(R.id.messageList);
    }
    
    if (messageAdapter == null) {
      // Set up message adapter
      messageAdapter = new MessageAdapter(getContext(), null, this);
      messageList.setAdapter(messageAdapter);
    }
    
    View mainView = findViewById(R.id.header);
    if (mainView != null)
      mainView.setVisibility(INVISIBLE);
  }
    

  @Override
  public void onMessageLongClick(Message message, boolean showOptions) {
    // For group conversations, options are offered only while conversation.isActive() is true.
    if (showOptions && isGroupConversation()) {
      showOptions = isConversationActive();
    }
    
    if (isGroupConversation() && isConversationActive()) {
    }
  
    // The view's context must be a FragmentActivity; any other host fails the cast.
    MessageOptionsDialog.newInstance(
        -1,
        8,
        getConversationId(),
        message,
        showOptions).show(((FragmentActivity)getContext()).getSupportFragmentManager(), "message_action_tag");
  }

  /**
   * Scroll to the newest entry in the list
   */
  public void scrollToBottom()
  {
    // Delayed by 500 ms so the scroll runs after the list has laid out new rows. With an empty
    // adapter the target position is -1.
    messageList.postDelayed(new Runnable() {
      @Override
      public void run()
      {
    	messageList.smoothScrollToPosition(messageAdapter.getCount() - 1);
        messageList.setSelection(messageAdapter.getCount() - 1);
      }
    }, 500);
  }

  /**
   * See if we're in a group conversation.
   * 
   * @return true if we're set up for a group conversation
   */
  public boolean isGroupConversation() {
    return ((conversation != null) && (conversation.isGroup())); 
  }

  /**
   * Check whether the conversation is still active.
   * 
   * @return true if group conversation is active
   */
  public boolean isConversationActive() {
    return ((conversation != null) && (conversation.isActive())); 
  }
  
  /**
   * Remove all the entries from the adapter.
   */
  public void clearMessages() {
    messageAdapter.swapCursor(null);
  }

  /**
   * Get the contact of a one-to-one conversation.
   * 
   * @return the contact, or null for a group conversation or no conversation
   */
  public Contact getContact()
  {
    return (conversation == null || conversation.isGroup()) ? null : 
      getDbAccess().getContactForConversation(conversation.getId());
  }
  
  /**
   * Get the conversation ID associated with this view.
   * 
   * @return the conversation ID, or -1 if there is no conversation
   */
  public int getConversationId()
  {
    // -1 means no conversation; getPreviousConversationId uses the same value.
    return ((conversation == null) ? -1 : conversation.getId());
  }
  
  /**
   * Get a reference to the messenger database.
   * 
   * @return the messenger database
   */
  public MessengerDatabase getDbAccess()
  {
    return MessengerDatabase.getInstance(context);
  }
  
  /**
   * Get the conversation that was open before this one.
   * @return the previous conversation ID, or -1 if there is no conversation
   */
  public int getPreviousConversationId()
  {
    return (conversation == null) ? -1 : conversation.getContextConvId();
  }

  public void setConversationObj(Conversation conv)
  {
    setConversation(conv, mode);    
  }

  /**
   * Update the conversation info to take advantage of the data in the passed-in cursor.
   * 
   * @param cursor the conversation query associated with a cursor adapter
   */
  public void setCursor(Cursor cursor) {
    // The conversation ID is set before the cursor is swapped in, so new rows are bound with it.
    messageAdapter.setConversation(getConversationId());
    messageAdapter.swapCursor(cursor);
  }
}
