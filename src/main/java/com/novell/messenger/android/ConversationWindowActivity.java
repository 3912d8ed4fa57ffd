package com.novell.messenger.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.util.AvatarHelper;

public class ConversationWindowActivity extends BaseActivity
{  
  private Menu optionsMenu;
  private ConversationWindowFragment conversationFragment;
  private MessengerDatabase dbAccess;
  private android.support.v7.app.ActionBar actionBar;
  private ImageView groupIndicator;
  private TextView titleView;  
  
  /**
   * Find a fragment by resource ID.
   * 
   * @param resId resource ID (statically defined or dynamically defined), used to identify the
   * fragment resource
   * @return the fragment or null if we couldn't find it.
   */

  private Fragment getFragment(int resId)
  {
    // Returns null when the current layout has no fragment with that ID.
    return getSupportFragmentManager().findFragmentById(resId);
  } 
  
  private void leaveConversation(Conversation conversation)  {
      // Leaving a group is done through MessengerMain.leaveConversation with this conversation.
      MessengerMain.leaveConversation(this, conversation);
  }

  /**
   * Enable the invite item only while the group conversation is active.
   */
  private void updateInviteItem() {
    // Invite is enabled only while conversation.isActive() is true.
    optionsMenu.findItem(R.id.menu_invite_participants).setEnabled(isConversationActive());
  }

  /**
   * @return true if the conversation is active
   */
  private boolean isConversationActive() {
    return conversationFragment.getConversationView().isConversationActive();
  }
  
  /**
   * Show the close item only for active group conversations.
   */
  private void updateCloseItem() {
	    optionsMenu.findItem(R.id.menu_close).setVisible(canClose());

  }

  /**
   * @return true if the conversation is an active group conversation
   */
  private boolean canClose() {
    return (conversationFragment.getConversationView().isGroupConversation() &&
        (conversationFragment.getConversationView().isConversationActive()));
  }
  
  /**
   * Make sure the user wants to close the window.
   */
  private void confirmLeave() {
	  // Current conversation is a group
	  final Conversation conversation = dbAccess.getConversation(conversationFragment.getConversationId());
	  // Only an active group conversation prompts. For any other conversation, the close item does
	  // nothing here.
	  if (conversation.isGroup() && conversation.isActive()) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  // Not cancelable, so the dialog closes only through yes or no.
		  builder.setMessage(this.getResources().getString(R.string.leave_group_conversation))
		  .setCancelable(false)
		  .setPositiveButton(this.getResources().getString(R.string.yes),
				  new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface alertDialog, int id) {
				  // The window is finished before the conversation is removed.
				  finish();
				  leaveConversation(conversation);
          }
        });

        /**
         * Non positive response from user. User wants to remove the alert.
         */
        builder.setNegativeButton(this.getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface alertDialog, int id) {
          }
        });

        /**
         * Create dialog.
         */
        AlertDialog alertDialog = builder.create();

        /**
         * Display dialog.
         */
        alertDialog.show();
	  }
  }

@Override
public void onUpdated(long id)
{
  ContactListFragment contactListFragment = 
      (ContactListFragment)getFragment(R.id.contactListFragment);
  // This local shadows the field and may be null when the layout lacks the fragment.
  ConversationWindowFragment conversationFragment = 
      (ConversationWindowFragment)getFragment(R.id.conversationWindowFragment);
  
  if (contactListFragment != null) {
    contactListFragment.loadContacts();
  }
  if (conversationFragment != null) {
    // The contact list reloads on every update, but only a positive ID reaches the conversation
    // fragment.
    if (id > 0)
      conversationFragment.onContactUpdated((int)id);
  }
}

public void setTitleAndIcon(String title, int presence)
{
  // The default title is blanked so only the custom title view shows text.
  super.setTitle("");
  titleView.setText(title);
  
  // A presence of -1 selects the group icons and shows the group indicator; any other presence uses that
  // contact's icon.
  if (presence != -1) {
    // Set the ActionBar to the icon
    actionBar.setIcon(AvatarHelper.getPresenceDrawable(this, presence));
    if (groupIndicator != null)
      groupIndicator.setVisibility(View.GONE);
  }
  else
  {
    ConversationView conversationView = conversationFragment.getConversationView();
    // A missing view gets the same icon as an active conversation.
    if ((conversationView == null) || (conversationView.isConversationActive())) {
      actionBar.setIcon(AvatarHelper.getResourceIcon(this, R.drawable.group));
    }
    else
    {
      actionBar.setIcon(AvatarHelper.getResourceIcon(this, R.drawable.group_closed));
    }
    if (groupIndicator != null)
      groupIndicator.setVisibility(View.VISIBLE);    
  }
  
  // The menu items are refreshed with the title, since they depend on the same conversation state.
  updateMenuItems();
}

  /**
   * Now that we have established our session, restore and reload the
   * conversation fragment.
   */
  @Override
  protected void onLoggedIn() {
    super.onLoggedIn();
    
      // Saved state is restored before the data reloads.
      conversationFragment.restoreState();
      conversationFragment.reloadData();
  }

  /**
   * Update the options menu items for the current conversation.
   * 
   * @sideEffect sets the options menu items status
   */
  public void updateMenuItems() {  
    // May be called before the menu is created or the view exists; it does nothing until all three
    // are present.
    if ((conversationFragment != null) 
        && (conversationFragment.getConversationView() != null)
        && (optionsMenu != null)) {  
      updateCloseItem();

      updateInviteItem();      
    }
  }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        
        actionBar.setCustomView(R.layout.conversation_title);
        // Fragments declared in the layout exist only after setContentView, so the lookup must
        // follow it.
        setContentView(R.layout.conversation_window_activity);
        
        conversationFragment = 
            (ConversationWindowFragment)getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
        dbAccess = MessengerDatabase.getInstance(this);
        
        titleView = (TextView) findViewById(R.id.abConversationTitle);  
        groupIndicator = (ImageView) findViewById(R.id.abGroupConversationIndicator);
        
        // Relies on the layout always holding the conversation fragment; a missing one fails here.
        conversationFragment.setupTouchListener(titleView);
        conversationFragment.setupTouchListener(groupIndicator);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      getMenuInflater().inflate(R.menu.conversation, menu);
      // Kept so updateMenuItems can update the items later.
      optionsMenu = menu;
      return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
      super.onNewIntent(intent);
    }
    
    /**
     * Handle the home, invite and close menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    { 
      boolean handled = true;
      switch (item.getItemId())
      {
      case android.R.id.home:
          finish();
          break;

      // Invite participants to an existing conversation
      case R.id.menu_invite_participants:
        conversationFragment.openInviteScreen();
        break;
        
      // Request to close the group
      case R.id.menu_close:
        confirmLeave();
        break;
        
      // Default to handling by the parent class
      default:
        handled = super.onOptionsItemSelected(item);
      }
      
      return handled;
    }

    /**
     * Set the initial states for the our options menu items.
     * 
     * @sideEffect search item hidden and disabled, conversation items updated
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      // Search is always hidden and disabled in this window.
      MenuItem menuItem = menu.findItem(R.id.menu_search);
      menuItem.setVisible(false);
      menuItem.setEnabled(false);
      
      updateMenuItems();
      return super.onPrepareOptionsMenu(menu);
    }
}
