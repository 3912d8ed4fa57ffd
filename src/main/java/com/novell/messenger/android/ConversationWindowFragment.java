/*
 * Shows one conversation's messages with a compose field, and sends typed text through the bound
 * NMService. restoreState, openLastConversation and openConversationAt all lead into
 * openConversation. It resolves the id and binds the Conversation to conversationView. It then
 * restarts loader 0, switches between the header/compose views and the empty placeholder, and asks
 * the service to show each other participant; onPause hides them again. The loader's cursor
 * reaches showMessages through onLoadFinished, which scrolls to pendingMessageId once. Typing
 * starts a five-second timer that sets the conference flag on the service, and sending or emptying
 * the field clears it.
 */
package com.novell.messenger.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.ContactColumns;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.ConversationType;
import com.novell.messenger.android.database.ConversationsContract;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessagesContract;
import com.novell.messenger.android.database.MessengerDataProvider;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.util.AvatarHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationWindowFragment
      extends Fragment
      implements LoaderManager.LoaderCallbacks, EmoticonSelectListener
{

   /**
    * Non-null while the local user is marked as typing. The first keystroke creates it and sets
    * the conference flag, later keystrokes replace it, and stopTypingTimer clears the flag and
    * sets it back to null.
    */
   private Timer typingTimer;

   /**
    * The external data source
    */
   private MessengerDatabase dataSource;

   private ConversationView conversationView=null;
   private TextView        titleView;
   private ImageView       groupIndicator;
   private ImageView       slideButton;
   private ImageView       inviteButton;
   private Button          sendButton;
   /**
    * Contact id of the active user, read in onCreateView and again in restoreState. It becomes the
    * sender of each created Message and is passed to the participant popup.
    */
   private int senderId;
   private EditText messageText;
   private View headerView;
   private View messageInputView;
   /**
    * Message id to scroll to when the next cursor arrives; -1 means none. showMessages acts only
    * on positive values and then resets it, so the scroll happens once.
    */
   private int pendingMessageId=-1;

   /**
    * Contacts this fragment asked the service to show, keyed by distinguished name. The key check
    * in registerContacts keeps showContact from being called twice for one name.
    */
   private Map<String,Contact> pendingContacts=new HashMap<String, Contact>();

   /**
    * Looked up on every call instead of cached. Returns null before onCreateView has returned or
    * after the view is destroyed, and callers then skip the change.
    */
   private View getComposeLayout()
   {
      View compose=null;
      View view=getView();
      if(view!=null) {
         compose=view.findViewById(R.id.composeLayout);
      }

      return compose;
   }


   /**
    * Walks the participants of the current conversation and asks the service to show each one who
    * is not the current user, once per distinguished name. It runs on every open and every
    * conversation update, so only newly added participants are shown. Expects getService() to
    * return the bound service.
    */
   private void registerContacts()
   {
      NMService service=getBaseActivity().getService();
      List<Contact>contacts=dataSource.getContacts(getConversationId());
      for(Contact contact : contacts) {
         if(!service.isCurrentUser(contact.getDistinguishedName())){
            if(pendingContacts.get(contact.getDistinguishedName())==null) {
               pendingContacts.put(contact.getDistinguishedName(),contact);
               service.showContact(contact);
            }
         }
      }
   }

   /**
    * Hides every contact that registerContacts showed and empties the map, so the next
    * registerContacts call shows them again.
    */
   private void unregisterContacts()
   {
      for(Contact contact : pendingContacts.values()) {
         getBaseActivity().getService().hideContact(contact);
      }
      pendingContacts.clear();
   }

   /**
    * Acts only when the contact list fragment is in the same activity: it switches this pane to
    * the empty state, removes the conversation through MessengerMain and reloads the list. Without
    * that fragment nothing happens.
    */
   private void leaveConversation(Conversation conversation)
   {
      // update the contact list fragment
      ContactListFragment contactListFragment = (ContactListFragment)
            getBaseActivity().getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
      if(contactListFragment!=null) {
         showEmptyState();
         MessengerMain.removeConversation(getBaseActivity(),conversation);
         contactListFragment.loadContacts();
      }
   }

   /**
    * Draws the in-fragment header. Presence -1 marks a group, drawn with the group icon (the
    * closed variant when the conversation is not active) and the group indicator shown. Any other
    * value becomes a presence drawable and hides the indicator. Does nothing when the root view or
    * titleView is missing.
    */
   private void updateTitle(String title, int presence)
   {
      View rootView=getView();
      if(rootView!=null) {
         ImageView presenceImg=(ImageView)rootView.findViewById(R.id.conversationTitleIcon);

         if(titleView!=null) {
            titleView.setText(title);
            if(presence!=-1) {
               presenceImg.setImageDrawable(AvatarHelper.getPresenceDrawable(getActivity(), presence));
               if(groupIndicator!=null) {
                  groupIndicator.setVisibility(View.GONE);
               }
            }
            else {
               if(conversationView!=null && !conversationView.isConversationActive()) {
                  presenceImg.setImageDrawable(AvatarHelper.getResourceIcon(getActivity(), R.drawable.group_closed));
               }
               else {
                  presenceImg.setImageDrawable(AvatarHelper.getResourceIcon(getActivity(), R.drawable.group));
               }
               if(groupIndicator!=null) {
                  groupIndicator.setVisibility(View.VISIBLE);
               }
            }
         }
      }

   }

   /**
    * Order matters: any typing flag is cleared before the message goes out, and createMessage
    * reads the text before clearComposeText empties it. Clearing fires afterTextChanged, which
    * disables the send button again.
    */
   private void sendMessage()
   {
      if(canSend()) {
         stopTypingTimer();
         getBaseActivity().getService().sendMessage(createMessage());
         clearComposeText();
         hideKeyboard();
         NotificationSounds.playSound(getBaseActivity().getService().getSessionState());
      }
   }

   /**
    * Returns true only when isConversationActive() holds, the session state is not 1, and the contact, if
    * any, does not have presence 1. Each refusal shows an error anchored to the compose field.
    */
   private boolean canSend()
   {
      if(conversationView!=null && conversationView.isConversationActive()) {
         if(getBaseActivity().getService().getSessionState()==1) {
            final String msg=getActivity().getResources().getString(R.string.offline_status_error);
            AvatarHelper.showErrorAt(getActivity(),messageText,msg);
         }
         else {
            Contact contact = conversationView.getContact();
            if (contact != null && contact.getPresence() == 1) {
               final String msg = getActivity().getResources().getString(R.string.offline_status_sending_error,contact.getDisplayName());
               AvatarHelper.showErrorAt(getActivity(),messageText, msg);
            }
            else {
               return true;
            }
         }
      }

      return false;
   }

   private void hideKeyboard()
   {
      InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
      imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
   }

   private void clearComposeText()
   {
      if(messageText.getText()!=null) {
         messageText.getText().clear();
      }
   }

   /**
    * Stamps the message with the device clock in milliseconds since the epoch and with the id of
    * the conversation the view shows. The text is null only when the field has no Editable.
    */
   private Message createMessage()
   {
      String text=null;
      if(messageText.getText()!=null) {
         text=messageText.getText().toString();
      }

      long sendTime = new Date().getTime();

      return new Message(text, senderId, sendTime, conversationView.getConversationId());
   }

   /**
    * Restarts the message loader, redraws title and controls, then highlights the conversation in
    * the contact list if that pane exists.
    */
   private void refreshConversation()
   {
      reloadData();
      refreshView();
      selectInContactList();
   }

   private void selectInContactList()
   {
      ContactListFragment contactListFragment = (ContactListFragment)getActivity().
            getSupportFragmentManager().findFragmentById(R.id.contactListFragment);

      if(contactListFragment != null) {
         contactListFragment.selectConversation(conversationView.getConversationId());
      }
   }

   /**
    * Enabled only for an active conversation with at least one character typed; an active
    * conversation with an empty field leaves it disabled. Expects conversationView to be set.
    */
   private void updateSendButton()
   {
      sendButton.setEnabled(conversationView.isConversationActive() && messageText.length() > 0);
   }

   /**
    * Returns false and changes nothing when the database reports -1 as the current conversation;
    * otherwise opens it and returns true. restoreState ignores the result.
    */
   private boolean openLastConversation()
   {
      int conversationId=dataSource.getCurrentConversationId();
      if(conversationId==-1) {
         return false;
      }
      else {
         openConversation(conversationId);
         return true;
      }
   }

   /**
    * Mirror of showEmptyState: compose, header and input area shown, placeholder hidden. Each view
    * is optional, and a failed lookup is skipped.
    */
   private void showConversationView()
   {
      showCompose();
      showHeader();
      View emptyView=getEmptyContentView();
      if(emptyView!=null) {
         emptyView.setVisibility(View.GONE);
      }

      if(messageInputView!=null) {
         messageInputView.setVisibility(View.VISIBLE);
      }
   }

   private View getEmptyContentView()
   {
      View emptyView=null;
      View rootView=getView();
      if(rootView!=null) {
         emptyView=rootView.findViewById(R.id.emptyContentView);
      }

      return emptyView;
   }

   /**
    * Called on each text change while the field is non-empty. Only the first call of a burst sets
    * the conference flag; later calls cancel the pending timer and schedule a new one. The flag is
    * therefore cleared five seconds after the last keystroke: keys at 0 s and 3 s clear it at 8 s.
    * A cancelled Timer cannot schedule again, so a new one is created each time. Nothing happens
    * unless the service is bound.
    */
   private void startTypingTimer()
   {
      if(getBaseActivity().isServiceBound()) {
         if(null==typingTimer) {
            getBaseActivity().getService().setConferenceFlag(getConversationId(), true);
         }
         else {
            typingTimer.cancel();
         }

         typingTimer=new Timer();
         typingTimer.schedule(new TypingTimerTask(this),5000);
      }
   }

   /**
    * Sends the false flag only while a timer exists, so repeated calls send it at most once per
    * burst. Does nothing while the service is unbound.
    */
   private void stopTypingTimer()
   {

      if(getBaseActivity().isServiceBound() && typingTimer!=null) {
         getBaseActivity().getService().setConferenceFlag(getConversationId(), false);
         typingTimer.cancel();
         typingTimer=null;
      }
   }

   /**
    * The title is the stored conversation title for groups and the contact's display name for
    * one-to-one chats. Presence stays -1 for groups, which updateTitle reads as the group marker.
    * With no view or no contact, an empty title with -1 is used. Inside ConversationWindowActivity
    * the pair goes to the activity's setTitleAndIcon instead of the in-fragment header.
    */
   private void updateTitleFromConversation()
   {
      String title="";
      int presence=-1;
      if(conversationView !=null) {
         if(conversationView.isGroupConversation()) {
            title=dataSource.getConversationTitle(conversationView.getConversationId());
         }
         else {
            Contact contact= conversationView.getContact();
            if(contact!=null) {
               title=contact.getDisplayName();
               presence=contact.getPresence();
            }
         }
      }

      FragmentActivity activity= getActivity();
      if(activity!=null && activity instanceof ConversationWindowActivity) {
         ((ConversationWindowActivity)activity).setTitleAndIcon(title,presence);
      }
      else {
         updateTitle(title, presence);
      }
   }

   private void showHeader()
   {
      if(headerView!=null) {
         headerView.setVisibility(View.VISIBLE);
      }
   }

   private void hideHeader()
   {
      if(headerView!=null) {
         headerView.setVisibility(View.GONE);
      }
   }

   private void hideCompose()
   {
      View composeLayout=getComposeLayout();
      if(composeLayout!=null) {
         composeLayout.setVisibility(View.GONE);
      }
   }

   private void showCompose()
   {
      View composeLayout=getComposeLayout();
      if(composeLayout!=null) {
         composeLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Casts the host, so this fragment assumes a BaseActivity host; returns null when detached.
    */
   public BaseActivity getBaseActivity()
   {
      return (BaseActivity)getActivity();
   }

   /**
    * For an unknown id it clears the database selection and leaves the screen as it was. For a
    * found conversation it stores the selection, binds it, reloads messages and controls, shows
    * the conversation views and registers participants. Expects onCreateView to have set
    * conversationView.
    */
   public void openConversation(int conversationId)
   {
      // Compared before the new conversation is bound, so stopTypingTimer's getConversationId()
      // still names the conversation being left and the false flag goes there. Reopening the same
      // id keeps the typing flag.
      if(getConversationId()!=conversationId) {
         stopTypingTimer();
      }

      // look up the conversation id that is actually used
      conversationId=dataSource.resolveConversationId(conversationId);

      Conversation newConversation= dataSource.getConversation(conversationId);
      if(newConversation==null) {
         dataSource.setSelectedConversation(-1);
         return;
      }
      else {
         dataSource.setSelectedConversation(conversationId);
         conversationView.setConversationObj(newConversation);
         // Notifications are dismissed only while the fragment is on screen.
         if(isVisible()) {
            conversationView.dismissNotifications();
         }
         refreshConversation();
         showConversationView();
         registerContacts();

         // A hidden group conversation is marked visible once opened.
         if(newConversation.isGroup() && !newConversation.isVisible()) {
            dataSource.setConversationVisible(newConversation.getId());
         }

         // Runs after showConversationView, so an inactive group has its compose area hidden again
         // while every other conversation keeps it.
         if(newConversation.isGroup() && !newConversation.isActive()) {
            hideCompose();
         }
         else {
            showCompose();
         }
      }
   }

   /**
    * messageId is narrowed to int. showMessages scrolls only for positive values, so 0 or a
    * negative id opens the conversation without scrolling.
    */
   public void openConversationAt(int conversationId, long messageId)
   {
      openConversation(conversationId);
      // The restarted loader delivers the conversation's messages later; showMessages scrolls then.
      pendingMessageId=(int)messageId;
   }
   /**
    * Hands the new cursor to conversationView, then performs a pending scroll once and resets the
    * marker to -1 so later reloads do not scroll to it again.
    */
   public void showMessages(Loader<Cursor> loader, Cursor messages) {
      if(conversationView!=null) {
         conversationView.setCursor(messages);
         if(pendingMessageId>0) {
            conversationView.scrollToItemId(pendingMessageId);
            pendingMessageId=-1;
         }
      }
   }

   public void setupTouchListener(View view) {
      view.setOnTouchListener(new ConversationTouchListener());
   }

   /**
    * For group conversations each touch event opens the participant popup. Returning false leaves
    * the event unconsumed.
    */
   class ConversationTouchListener implements View.OnTouchListener {
      public boolean onTouch(View view, MotionEvent event) {
         // Show menu for group conversations only
         if(conversationView !=null && conversationView.isGroupConversation()) {
            new ParticipantPopup(getActivity(),senderId, conversationView.getConversationId(),view).show();
         }
         return false;
      }


   }

   /**
    * Passes this fragment as the listener, so the chosen emoticon comes back through
    * onEmoticonSelected.
    */
   class EmoticonTouchListener implements View.OnTouchListener {
      public boolean onTouch(View v, MotionEvent event) {
         new EmoticonPopup(getActivity(), v, ConversationWindowFragment.this).show();
         return false;
      }


   }

   /**
    * true shows the expand icon, false the contract icon.
    */
   protected void updateExpandIcon(boolean visible) {
      if(visible) {
         slideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_actionbar_expand_dark));
      }
      else {
         slideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_actionbar_contract_dark));
      }
   }

   /**
    * The invite button and the compose field are enabled only when isConversationActive() holds.
    */
   public void refreshView() {

         // Does nothing until onCreateView has set conversationView; inviteButton and messageText
         // are then assumed to be set as well.
         if (conversationView != null) {
            updateTitleFromConversation();

            if (conversationView.isConversationActive()) {
               inviteButton.setEnabled(true);
            }
            else {
               inviteButton.setEnabled(false);
            }

            messageText.setEnabled(conversationView.isConversationActive());
            updateSendButton();
         }

   }

   /**
    * Reacts only when the changed conversation is the one shown and the fragment is visible: it
    * jumps to the newest message and dismisses its notifications.
    */
   public void onConversationChanged(int conversationId) {
      if(isCurrentConversation(conversationId)) {
         conversationView.scrollToBottom();
         conversationView.dismissNotifications();
      }
   }

   /**
    * Starts from the empty state in every case. With a connected service, an intent extra
    * conversationId above 0 wins and its messageId is kept for scrolling (-1 when absent).
    * Otherwise the database's current conversation is reopened. Without a connected service only
    * the title is refreshed, which gives an empty title when nothing is bound.
    */
   public void restoreState() {
      showEmptyState();
      NMService service=((BaseActivity) getActivity()).getService();
      if(service !=null && service.isConnected()) {

         senderId = dataSource.getActiveContactId();

         // open the conversation passed in the intent,
         // otherwise the last one
         Intent intent = getActivity().getIntent();
         if (intent != null && intent.getIntExtra("conversationId", -1) > 0) {
            openConversation(intent.getIntExtra("conversationId", -1));
            pendingMessageId = intent.getIntExtra("messageId", -1);
         } else {
            openLastConversation();
         }
      }
      else {
         updateTitleFromConversation();
      }
   }

   /**
    * Requires the fragment to be visible, so a hidden pane never counts as showing the
    * conversation.
    */
   public boolean isCurrentConversation(int conversationId) {
      return isVisible() && conversationView !=null && conversationView.getConversationId()==conversationId;
   }

   public void showEmptyState() {
      hideCompose();
      hideHeader();
      View emptyView=getEmptyContentView();
      if(emptyView!=null) {
         emptyView.setVisibility(View.VISIBLE);
      }

      if(messageInputView!=null) {
         messageInputView.setVisibility(View.GONE);
      }
   }

   /**
    * Inserts the emoticon's text at the selection start, or appends it when the cursor is at or
    * past the end. For example, with "hello" and the cursor at 2, a two-character emoticon goes in
    * at index 2 and the cursor lands at 4. setText fires the TextWatcher, which restarts the
    * typing timer and updates the send button.
    */
   @Override
   public void onEmoticonSelected(int buttonId)
   {
      Emoticon emoticon=Emoticon.fromButtonId(buttonId);

      String text= emoticon.getText();

      String composeText="";
      if(messageText.getText()!=null) {
         composeText=messageText.getText().toString();
      }

      StringBuilder sb=new StringBuilder(composeText);
      int cursorPosition=messageText.getSelectionStart();
      if(sb.length()>cursorPosition) {
         sb.insert(cursorPosition, text);
      }
      else {
         sb.append(text);
      }

      messageText.setText(sb.toString());
      // move the cursor to the end of the emoticon text
      messageText.setSelection(cursorPosition+text.length());
   }

     /**
    * Get the current conversation id
    *
    * @return the currently displayed conversation
    */
   public int getConversationId()
   {
      // -1 is the marker for no conversation, also checked by reloadData and openLastConversation.
      return conversationView == null? -1 : conversationView.getConversationId();
   }

   /**
    * Runs on the Timer's own thread five seconds after the last keystroke and clears the typing
    * flag on the UI thread, which owns typingTimer, while the fragment is still attached. The
    * weak reference keeps a pending task from holding on to the fragment.
    */
   private static class TypingTimerTask extends TimerTask
   {
      WeakReference<ConversationWindowFragment> fragmentRef;

      public TypingTimerTask(ConversationWindowFragment fragment)
      {
         fragmentRef=new WeakReference<ConversationWindowFragment>(fragment);
      }

      @Override
      public void run()
      {
         if(fragmentRef!=null) {
            final ConversationWindowFragment fragment=fragmentRef.get();
            FragmentActivity activity=fragment==null? null : fragment.getActivity();
            if(activity!=null && fragment.isInLayout()) {
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     // Checked again on the UI thread because the fragment may have been detached
                     // between posting and running.
                     if(fragment.getActivity()!=null) {
                        fragment.stopTypingTimer();
                     }
                  }
               });
            }
         }
      }
   }


   /**
    * A group title does not depend on one contact, so only a one-to-one chat with the updated
    * contact refreshes its title and presence icon.
    */
   public void onContactUpdated(int contactId)
   {
      if(conversationView !=null && conversationView.isGroupConversation()==false) {
         Contact contact=conversationView.getContact();
         if(contact!=null && contact.getId()==contactId) {
            updateTitleFromConversation();
         }
      }
   }

   public ConversationView getConversationView()
   {
      return conversationView;
   }

   /**
    * Re-reads the conversation from the database and binds it whichever id it has. The loader
    * restart and contact list selection run only when the id differs from the one shown. Controls
    * are then redrawn and any new participants registered.
    */
   public void onConversationUpdated(int conversationId)
   {
      if(this.conversationView !=null) {

         Conversation conversation=dataSource.getConversation(conversationId);

         if(this.conversationView.getConversationId()==conversationId) {
            this.conversationView.setConversationObj(conversation);
         }
         else {
            this.conversationView.setConversationObj(conversation);
            refreshConversation();
         }

         refreshView();
         registerContacts();
      }
   }

   /**
    * Restarts loader 0 so onCreateLoader rebuilds the selection for the conversation now bound;
    * skipped while no conversation is bound. Also reloads the contact list when MessengerMain
    * reports it visible. Inside ConversationWindowActivity the in-fragment header is hidden, since
    * the activity shows the title itself.
    */
   public void reloadData()
   {
      if(conversationView!=null && conversationView.getConversationId()!=-1) {
         getLoaderManager().restartLoader(0, null, this);
         messageText.setEnabled(conversationView.isConversationActive());
         updateSendButton();
      }
      ContactListFragment fragment = (ContactListFragment)getActivity().getSupportFragmentManager().
            findFragmentById(R.id.contactListFragment);

      if(MessengerMain.isFragmentVisible(fragment)) {
         fragment.loadContacts();
      }

      // hide the header when hosted by the conversation window activity
      FragmentActivity activity= getActivity();
      if(activity!=null && activity instanceof ConversationWindowActivity) {
         hideHeader();
      }
   }

   /**
    * FLAG_ACTIVITY_CLEAR_TOP brings back an InviteActivity already in the task and finishes the
    * activities above it. The conversation id and the service's contact tree travel as extras.
    */
   void openInviteScreen() {
      Intent intent = new Intent(getActivity(), InviteActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("conversationId", getConversationId());
      intent.putExtra("contactListId", getBaseActivity().getService().getContactTree());
      startActivity(intent);
   }

   /**
    * Builds a selection for the history URI from conversationView's state, with ids concatenated
    * in and rows ordered by conversation_id then _id. Group: messages whose sender is a
    * participant of this conversation, or also of the previous one when that id is not -1. For
    * example, 7 with previous 3 gives "... _id = 7 OR ... _id = 3". One-to-one: rows where the
    * contact participates and the conversation is two-way or a group whose active column is '0'.
    * With no contact, id -1 is used.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      String query;

      if(conversationView.isGroupConversation()) {
         if(conversationView.getPreviousConversationId()==-1) {
            query =
                   MessagesContract.Messages.qualifyColumn("from_id") + " = " +
                         ContactColumns.Participants.qualifyColumn("contact_id") +
                         " AND " + ConversationsContract.Conversations.qualifyColumn("_id") +
                         " = " + conversationView.getConversationId();
         }
         else {
            query =
                   MessagesContract.Messages.qualifyColumn("from_id") + " = " +
                         ContactColumns.Participants.qualifyColumn("contact_id") +
                         " AND ( " + ConversationsContract.Conversations.qualifyColumn("_id") +
                         " = " + conversationView.getConversationId() + " OR " +
                           ConversationsContract.Conversations.qualifyColumn("_id") +
                           " = " + conversationView.getPreviousConversationId() + " )";
         }
      }
      else {
         long contactId=-1L;
         if(conversationView.getContact()!=null) {
            contactId=conversationView.getContact().getId();
         }
         query =
                ContactColumns.Participants.qualifyColumn("contact_id") +
                      " = " + contactId + " AND ( " +
                      ConversationsContract.Conversations.qualifyColumn("type") +
                        " = " + ConversationType.ConversationTypeTwoWay.ordinal() +
                        " OR (" + ConversationsContract.Conversations.qualifyColumn("type")  +
                        " = " + ConversationType.ConversationTypeGroup.ordinal() + " AND " +
                      ConversationsContract.Conversations.qualifyColumn("active")  +
                        " = '0' ))";
      }

      return new CursorLoader(getActivity(),
            MessengerDataProvider.HISTORY_URI,
            null,
            query,
            null,
            "conversation_id , _id");
   }

   /**
    * Listeners are wired before the fields they read are assigned further down; they run only on
    * user events after this method returns. senderId is refreshed here so created messages carry
    * the active contact.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      dataSource= MessengerDatabase.getInstance(getActivity().getApplicationContext());
      senderId=dataSource.getActiveContactId();
      View view= inflater.inflate(R.layout.conversation_window_fragment, null);
      assert view != null;
      ImageView emoticonBtn = (ImageView)view.findViewById(R.id.emoticonButton);
      emoticonBtn.setOnTouchListener(new EmoticonTouchListener());


      // send button
      sendButton =(Button) view.findViewById(R.id.sendButton);

      // compose text
      messageText=(EditText)view.findViewById(R.id.messageComposeText);

      // The IME send action clicks the send button only for an active conversation. The method
      // returns true in both cases, so the editor does no default handling.
      messageText.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
         {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
               if(conversationView!=null && conversationView.isConversationActive()) {
                  sendButton.performClick();
               }
               handled = true;
            }
            return handled;
         }
      });

      messageText.setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View view, int keycode, KeyEvent event)
         {
            // pressing the enter button will send the message
            // only if the preference is enabled
            boolean handled=false;
            // Sends only on key down, so the matching key up does not send again. With the
            // preference off, Enter falls through to the editor.
            if(AppPreferences.getInstance(getActivity()).isEnterSends() && event.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER) {
               sendMessage();
               handled=true;
            }

            return handled;
         }
      });

      messageText.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
         {

         }

         @Override
         public void onTextChanged(CharSequence charSequence, int start, int before, int count)
         {
            // Only non-empty text starts or extends the typing timer; emptying the field is
            // handled in afterTextChanged.
            if(charSequence.length()>0) {
               startTypingTimer();
            }
         }

         @Override
         public void afterTextChanged(Editable editable)
         {
            // Emptying the field, by deleting or after a send, clears the typing flag.
            if(editable.length()==0) {
               stopTypingTimer();
               updateSendButton();
            }
            else {
               updateSendButton();
            }
         }
      });

      sendButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            sendMessage();
         }
      });

      // Starts disabled; afterTextChanged and refreshView enable it later.
      sendButton.setEnabled(false);

      ImageView closeButton=(ImageView)view.findViewById(R.id.closeConversationButton);
      if(closeButton!=null) {
         closeButton.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               // Only an active group asks for confirmation before leaving; any other conversation
               // is closed at once. The dialog cannot be dismissed with back, and No does nothing.
               final Conversation conversation=dataSource.getConversation(getConversationId());
               if(conversation.isGroup() && conversation.isActive()) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setMessage(getResources().getString(
                        R.string.leave_group_conversation)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                           public void onClick(DialogInterface dialog, int id)
                           {
                              leaveConversation(conversation);
                           }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                           public void onClick(DialogInterface dialog, int id)
                           {
                           }
                        });
                  builder.create().show();
               }
               else {
                  leaveConversation(conversation);
               }
            }
         });
      }

      inviteButton = (ImageView) view.findViewById(R.id.inviteButton);
      
         inviteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               openInviteScreen();
            }
         });
      

      slideButton=(ImageView)view.findViewById(R.id.slideButton);
      slideButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            FragmentActivity fragactivity= getActivity();
            // Toggles the contact pane only when hosted by MessengerMain; elsewhere the click does
            // nothing.
            if(fragactivity instanceof MessengerMain) {
               ((MessengerMain) fragactivity).toggleContactPane();
            }
         }
      });

      // Keeps the keyboard hidden when the window first gets focus; the compose field's touch
      // listener opens it on demand.
      getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      messageText.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent)
         {
            // Focuses the field and shows the keyboard. Returning false lets the EditText still
            // handle the touch and place the cursor.
            if(conversationView!=null) {
               messageText.requestFocusFromTouch();
               InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.showSoftInput(messageText, 0);
            }
            return false;
         }
      });

      headerView=view.findViewById(R.id.header);
      conversationView=(ConversationView)view.findViewById(R.id.conversationView);
      titleView=(TextView)view.findViewById(R.id.conversationTitle);
      groupIndicator=(ImageView)view.findViewById(R.id.groupConversationIndicator);
      messageInputView=view.findViewById(R.id.messageInputView);
      // Touching the title or group indicator opens the participant popup for group conversations.
      setupTouchListener(titleView);
      setupTouchListener(groupIndicator);

      return view;
   }

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // The callbacks are raw types, so the data is cast to the Cursor that onCreateLoader's
      // CursorLoader produces.
      showMessages(loader, (Cursor) data);
   }

   @Override
   public void onLoaderReset(Loader loader)
   {
      if(conversationView!=null) {
         // Drops the old cursor from the list when the loader releases it.
         conversationView.clearMessages();
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Leaving the screen clears any typing flag and hides the participants registered while
      // open; registerContacts shows them again on the next open or update.
      stopTypingTimer();
      unregisterContacts();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // close the emoticon dialog before the state is saved
      FragmentManager fragmentManager= getActivity().getSupportFragmentManager();
      DialogFragment df= (DialogFragment) fragmentManager.
            findFragmentByTag("EmoticonDF");
      if(df!=null) {
         df.dismiss();
      }

      super.onSaveInstanceState(outState);
   }
}
