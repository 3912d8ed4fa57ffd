package com.novell.messenger.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.ContactList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Display a scrolling list of contacts
 */
public class ContactListFragment extends AbstractContactListFragment
{
  /**
   * The logger.
   */
  private static final String TAG = ContactListFragment.class.getName();

  /**
   * List containing conversations and groups in order
   */
  private ListView conversationList;
  
  /**
   * Array adapter backing the conversation list
   */
  private ConversationAdapter conversationAdapter;

  
  /**
   * Tab host displaying conversations and roster
   */
  private TabHost tabHost;
  
  /**
   * Loader manager callback
   */
  private ConversationLoaderCallbacks loaderCallbacks;
  
  /**
   * Tab indicator displaying unread conversation count
   */
  private TextView conversationBadge;
  
  /**
   * Caches contact objects registered with the activity's service, keyed by
   * distinguished name.
   */
  private Map<String, Contact> contactCache = new HashMap<String, Contact>();
  
  /**
   * Tag of the selected tab
   */
  private String selectedTab;
  
  /**
   * Save the parent activity associated with this fragment
   */
  private BaseActivity messengerActivity;

  /**
   * Bar that appears at the bottom of the screen when a conversation is removed
   * and displays an undo button
   */
  private UndoBar undoBar;
  
  
  
  
  /**
   * @{inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    messengerActivity = (BaseActivity) getActivity();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.contact_list_fragment, container, false);
  }
  
  /**
   * The fragment's view hierarchy has been created. Set up views.
   * 
   * @{inheritDoc}
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    setUpViews(view, savedInstanceState);
  }

  /**
   * Create the tab indicator view used to show the currently
   * selected tab.
   * 
   * @param context context used to get the LayoutInflator service
   * @param selectedIconId resource ID used to get the selected icon
   * @param tabViewId resource ID of the tab representing the tab view
   * @return the initialized tab view
   */
  private View createTabIndicator(Context context, 
      int selectedIconId, int tabViewId)
  {
    LayoutInflater inflater = LayoutInflater.from(context);  
    View tabView = inflater.inflate(tabViewId, null);
    assert(tabView != null);

    // Set the selected tab image
    ImageView tabImage = (ImageView)tabView.findViewById(R.id.tabImage);
    tabImage.setImageDrawable(getResources().getDrawable(selectedIconId));
    
    return tabView;
  }
  
  /**
   * Show the undo bar for a removed conversation.
   * 
   * @param conversationId conversation ID that was removed
   * @param isCurrentConversation true if the removed conversation was the current conversation
   */
  private void showUndoBar(int conversationId,
      boolean isCurrentConversation)
  {
    Bundle conversationInfo = new Bundle();
    // Stored with putLong because onUndo reads it back with getLong. An int entry read that way
    // would come back as 0.
    conversationInfo.putLong("conversationId", conversationId);
    // When true, undoing the removal also reopens the conversation, since it was the one open.
    conversationInfo.putBoolean("should_restart", isCurrentConversation);
    
    undoBar.add(R.plurals.conversations_removed_plural, conversationInfo);
  }
  
  /**
   * Restore the tab selection from saved state.
   * 
   * @param savedState the saved application state
   */
  private void restoreSelectedTab(Bundle savedState)
  {
    // Restore the selected tab
    selectedTab = "contacts";
    if (savedState != null) {
      // The key must match the one written in onSaveInstanceState. This only records the tag;
      // restoreTabSelection applies it in onResume.
      selectedTab = savedState.getString("tabSelected");
      
      // If we didn't get a valid selected tab name, default to contacts.
      if (selectedTab == null) {
        // A bundle without the key falls back to the contacts tab, as a null bundle does.
        selectedTab = "contacts";
      }
    }
    
  }
  
  /**
   * Set up the undo bar that lets the user restore removed conversations.
   * 
   * @param view the root layout view used to get the undo bar view
   */
  private void setUpUndoBar(View view)
  {
    View undoBarView = view.findViewById(R.id.undoBar);
    
    undoBar = new UndoBar(undoBarView, new UndoBar.UndoListener() {
      @Override
      public void onUndo(List<Parcelable> items) {
        // The list holds every Bundle queued through showUndoBar since the bar was last
        // shown. Each is restored on its own, and the list is reloaded once after the loop.
        for (Parcelable item : items) {
          Bundle bundle = (Bundle) item;
          long conversationId = bundle.getLong("conversationId");
          getDatabase().setConversationVisible(conversationId);
          boolean isCurrentConversation = bundle.getBoolean("should_restart");
          if (isCurrentConversation) {
            openConversationById(conversationId);
          }
        }
        
        loadContacts();
      }

      private void openConversationById(long conversationId) {
        // Reopening also depends on MessengerMain.canRestoreConversation(), not only on the stored
        // flag.
        if (MessengerMain.canRestoreConversation()) {
          openConversation((int) conversationId);
        }
      }      
    });    
  }
  
  /**
   * Do final orchestration of the views and objects contained within
   * this fragment.
   * 
   * Sets up the tabs, the conversation list and the undo bar.
   * 
   * @param view the fragment root layout's view
   * @param savedInstanceState object that contains any previous state we need to restore
   */
  private void setUpViews(View view, Bundle savedInstanceState) {
    // Tabs must exist before the list is set up. The conversation badge that loadContacts updates
    // is captured while the tabs are added.
    setUpTabs(view, savedInstanceState);
    setUpListView(view, savedInstanceState);
    setUpUndoBar(view);
  }  
  
  /**
   * Add a list header.
   * 
   * @param list used to set the list adapter
   * @param headerResId header resource ID
   * @param inflater the layout inflater
   */
  private void addListHeader(ListView list, int headerResId, LayoutInflater inflater)
  {
    View headerView = inflater.inflate(R.layout.tab_list_header_view, null);
    assert(headerView != null);

    TextView title = (TextView) headerView.findViewById(R.id.tab_list_title_view);    
    title.setText(headerResId);
    
    // The header is added as not selectable and with null data. Through the ListView's adapter,
    // position 0 then yields a null item, which the click and selection handlers skip.
    list.addHeaderView(headerView, null, false);
  }
  
  /**
   * Add a tab to the tab group.
   * 
   * @param tabTag the tag used to set and restore the tab
   * @param selectedIconId resource ID of the icon to display when selected
   * @param viewId view ID of the layout resource used for this tab
   * @param tabViewId layout resource ID of the tab indicator view
   */
  private void addTab(String tabTag, int selectedIconId, int viewId, int tabViewId)
  {
    View tabIndicator = createTabIndicator(tabHost.getContext(), selectedIconId, tabViewId);
    TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag).setIndicator(tabIndicator).setContent(viewId);
    tabHost.addTab(tabSpec);
    // Every tab's badge starts hidden; only the conversations badge is kept for later updates.
    setTabBadgeView(tabTag, tabIndicator);
  }

  /**
   * Add the conversation header to the conversation list.
   * 
   * @param savedInstanceState used to provide the layout inflater
   */
  private void addConversationHeader(Bundle savedInstanceState)
  {
    addListHeader(conversationList, 
                  R.string.conversations, 
                  getLayoutInflater(savedInstanceState));
  }
  
  /**
   * If the list has no items, display a no items view in the list area.
   * 
   * @param view the layout containing the list area empty view
   */
  private void setUpEmptyView(View view)
  {
    // Get the no-items view displayed when the list is empty
    conversationList.setEmptyView(view.findViewById(R.id.conversationListEmpty));
  }
  
  /**
   * Set up the tabs so we can inflate the tab views and restore
   * the presently selected tab.
   * 
   * @sideEffect tabHost is initialized
   * 
   * @param view parent view used to get an reference to the tab controller
   * @param savedInstanceState used to get the selected tab
   */
  private void setUpTabs(View view, Bundle savedInstanceState)
  {
    // Get a reference to the tabs
    tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
    // setup() must run before any tab is added when the TabHost comes from a layout.
    tabHost.setup();
    
    // Set up the tab views.
    addTab("contacts", 
           R.drawable.ic_tab_contacts,
           R.id.tab1,
           R.layout.tab_view);

    addTab("conversations",
           R.drawable.ic_tab_conversations,
           R.id.tab2,
           R.layout.tab_view);
    
    // Runs after both tabs are added, so a restored tag always names an existing tab.
    restoreSelectedTab(savedInstanceState);
    
    listenForTabChanges();
  }

  /**
   * Ask the user to confirm leaving a group conversation.
   */
  private void confirmLeaveConversation(final Conversation conversation) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
      .setMessage(R.string.leave_conversation_confirmation);

      alertDialogBuilder.setPositiveButton(R.string.confirm_remove,
              new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog,
                  int which) {
              // Leaving happens only after the user confirms; cancelling does nothing.
              MessengerMain.leaveConversation(messengerActivity, conversation);
              MessengerMain.removeConversation(getActivity(),conversation);
          }
      });
      alertDialogBuilder.setNegativeButton(R.string.cancel,
              new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog,
                  int which) {
          }
      });
      alertDialogBuilder.setTitle(R.string.leave_conversation);
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();

  }


  private boolean isCurrentConversation(int conversationId) {
    // Compares against the current conversation ID stored in the database, not against this
    // fragment's state.
    return (conversationId == getCurrentConversationId());    

  }

  private void openConversation(int conversationId) {
    MessengerMain.openConversation(getActivity(), conversationId, null);
  }

  
  /**
   * Set up the conversation list.
   *
   * This involves setting up the empty view, the header, the list
   * adapter, the loader callbacks and the list item callbacks.
   * 
   * @param view the fragment's layout
   * @param savedInstanceState the saved state object
   */
  private void setUpListView(View view, Bundle savedInstanceState) {    
    conversationList = (ListView)view.findViewById(R.id.conversationList);
    // The header is added before setAdapter. On older platform versions, adding a header after the
    // adapter is set throws.
    setUpEmptyView(view);
    addConversationHeader(savedInstanceState);
    setUpAdapter();
    // Only creates the loader callbacks; data loads when restartConversationLoader runs, on a tab change or
    // in loadContacts.
    createLoaderCallbacks();
    setUpListListeners();
    registerForContextMenu(conversationList);
  }

  private void createLoaderCallbacks() {
    loaderCallbacks = new ConversationLoaderCallbacks(getActivity(), 
                  new ConversationsListener() {
      @Override
      public void onConversationsLoaded(List<Conversation> conversations) {
        // Contacts are cached after the adapter holds the new data, because cacheContacts walks
        // the adapter.
        conversationAdapter.setConversations(conversations);
        
        cacheContacts();
      }
    });
  }

  /**
   * Listen for tab changes and refresh the conversations when their tab is shown.
   */
  private void listenForTabChanges() {
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        // Kept so onPause and onResume can restore the same tab.
        selectedTab = tabId;
        
        if (tabId.equals("conversations")) {
          // Refresh conversations data
          restartConversationLoader();
        }
      }
    });
  }

  /**
   * Set up click, selection and swipe handling for the conversation list.
   */
  private void setUpListListeners()
  {
    conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,
                              View view, 
                              int position,
                              long id) {
        // getItem goes through the header-aware adapter, so positions here include the header at
        // 0.
        Conversation conversation = (Conversation) conversationList.getAdapter().getItem(position);
        if (conversation != null) {
          // If user selected a group conversation, open it
          if (conversation.isGroup()) {
            openConversation(conversation.getId());
          }
          else
          {
        	// One-to-one conversations are opened through their contact, which is looked up by
        	// conversation ID.
        	Log.d(TAG, "Is a two way conversation calling database to get contact, conversation id:" +conversation.getId());
        	Contact contact = getDatabase().getContactForConversation(conversation.getId());
            onConversationSelected(contact);
          }  
        }
      }
    });
    
    conversationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        // Selecting an item, not only clicking it, opens the conversation the same way.
        Conversation conversation = (Conversation) conversationList.getAdapter().getItem(position);
        if (conversation != null)
        {
          if (conversation.isGroup())
          {
           openConversation(conversation.getId());
          }  
          else
          {          
          Contact contact = getDatabase().getContactForConversation(conversation.getId());
          onConversationSelected(contact);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Swipe-to-remove is only installed on API level 12 and above; older devices get no swipe
    // handling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)  {
      ListSwipeTouchListener swipeListener =
          new ListSwipeTouchListener(conversationList, 
                                    new ListSwipeTouchListener.ListSwipeCallbacks() {
        @Override
        public void onDismiss(ListView listView, int[] positions) {
          for ( int i : positions) {
            // Swipe positions count the header, so the adapter index is one less.
            Conversation conversation = conversationAdapter.getConversation(i - 1);
            if (conversation.isGroup())
            {
                // A group conversation asks for confirmation first.
                confirmLeaveConversation(conversation);
            }
            else
            {
            // A one-to-one conversation is removed at once.
            MessengerMain.removeConversation(messengerActivity,conversation);
            MessengerMain.leaveConversation(messengerActivity, conversation);
           }
         }
        }

        @Override
        public boolean canDismiss(int position) {
          // Position 0 is the header and can never be swiped away.
          return (position != 0);
        }
      });
    
      // Attach the touch listener to recognize swipe off gestures
      conversationList.setOnTouchListener(swipeListener);
      // The scroll listener comes from the same swipe listener, so swipes and scrolling are
      // handled together.
      conversationList.setOnScrollListener(swipeListener.makeScrollListener());
    }
  }

  private int getCurrentConversationId() {
    return MessengerDatabase.getInstance(messengerActivity).getCurrentConversationId();
  }





  /**
   * Display the conversation adapter within the conversation list ListView.
   * 
   * @sideEffect adapter created from conversation
   */
  private void setUpAdapter() {
    ContactActionAdapter tempAdapter = new ContactActionAdapter() {
      @Override
      public void onConversationAction(View anchorView,
                              Conversation conversation,
                              int position) {

        if (conversation.isGroup()) {
          if (conversation.isActive()) {
            (new ContactActionMenu(getActivity(), 2))
             .showConversationMenu(anchorView, conversation); 
          } else {
            (new ContactActionMenu(getActivity(), 3))
            .showConversationMenu(anchorView, conversation); 
          }
        } else {
           (new ContactActionMenu(getActivity(), 1))
           .showConversationMenu(anchorView, conversation);       
        }
      }
    };

    // Actions requested on a row open a ContactActionMenu. The second constructor argument differs
    // for one-to-one, active group and inactive group conversations.
    conversationAdapter = new ConversationAdapter(getActivity(), tempAdapter);
    conversationList.setAdapter(conversationAdapter);
  }

  /**
   * Save which tab was selected
   */
  private void saveSelectedTab()
  {
    selectedTab = tabHost.getCurrentTabTag();
  }

  /**
   * Restore the selected tab
   */
  private void restoreTabSelection()
  {
    // setCurrentTabByTag is given the tag saved in onPause or restored from the bundle.
    tabHost.setCurrentTabByTag(selectedTab);
  }

	  /**
   * Restart the loader for conversation view data.
   */
  private void restartConversationLoader()
  {
    // Loader ID 0 is used for conversations. restartLoader discards any earlier results, so every
    // call queries afresh.
    getLoaderManager().restartLoader(0, null, loaderCallbacks);
  }

  /**
   * For 1-1 conversations cache the contact information.
   */
  private void cacheContacts() {

    Contact contact;
    Conversation conversation;

    // The adapter is indexed from 0 here because it has no header; only ListView positions are
    // offset.
    for (int i = 0; i < conversationAdapter.getCount(); i++) {
      conversation = conversationAdapter.getConversation(i);
      if (!conversation.isGroup()) {
        contact = getDatabase().getContactForConversation(conversation.getId());
        // Keyed by distinguished name, so each contact is registered with the service at most once
        // between releases.
        if (contact != null && contactCache.get(contact.getDistinguishedName()) == null) {
         // Cache the contact
         contactCache.put(contact.getDistinguishedName(), contact);
            
         // Register the contact's callback
           messengerActivity.getService().showContact(contact);
       }
      }
    }    
  }

  /**
   * Release the contact objects.
   */
  private void releaseContacts() {
    for (Contact contact : contactCache.values()) {
        // Every contact registered in cacheContacts is unregistered. Clearing the cache lets the
        // next load register them again.
        messengerActivity.getService().hideContact(contact);
    }
    contactCache.clear();
  }

  /**
   * Handle any UI operations associated with having data available to display.
   * 
   * In this case, we add the heading to the roster list.
   */
  @Override
  protected void onDataReady()
  {
    // No saved state is at hand here, so the inflater is taken with a null bundle.
    addListHeader(getContactListView(), R.string.contacts, getLayoutInflater(null));
  }

  
  
  /**
   * Select a conversation.
   * 
   * @param id the contact ID
   */
  public void selectConversation(int id) {
    conversationAdapter.setSelectedId(id);
  }
  
  @Override
  public void onConversationSelected(Contact contact)
  {
    if (contact == null) {
      Log.d(TAG, "Contact is null for this conversation");
    } else {
      // The conversation is reopened by the ID the database maps to the contact's distinguished
      // name.
      int id = getDatabase().getConversationId(contact.getDistinguishedName());     
      openConversation(id);
    }
  }
  


/**
   * Remove a conversation from the list and the database.
   * 
   * For a one-to-one conversation the undo bar is shown.
   * 
   * @param conversation conversation that was removed
   */
  protected void removeConversation(Conversation conversation)
  {
    if (conversation != null) {
      int conversationId = conversation.getId();
    
      // Removed from the adapter first so the row disappears before the database work.
      conversationAdapter.removeConversation(conversationId);
      
      // Delete records in the database
      MessengerDatabase db = MessengerDatabase.getInstance(getActivity());
      db.deleteConversation(conversationId);
     
      // Checked after the delete; the current conversation ID is read from the database.
      boolean isCurrentConversation = isCurrentConversation(conversationId);

      // Only one-to-one removals offer undo; groups are removed for good.
      if (!conversation.isGroup())
        showUndoBar(conversationId, isCurrentConversation);       
    }
  }

  @Override
  public void setContactList(ContactList contacts) {
    super.setContactList(contacts);
  }
  
  /**
   * Get a reference to a conversation tab badge view.
   * 
   * @param tabTag tag used to identify the tab
   * @param tabView view associated with the tab
   */
  public void setTabBadgeView(String tabTag, View tabView)
  {
    TextView indicator = (TextView) tabView.findViewById(R.id.badgeView);
    if (tabTag.equals("conversations")) {
      conversationBadge = indicator;
    }

    // Hidden until updateUnreadBadge finds unread conversations.
    indicator.setVisibility(View.INVISIBLE);
  }

  /**
   * When the user selects them or we want to force a refresh, refresh the
   * data from the roster database.
   */
  @Override
  public void loadContacts() {
    super.loadContacts();
    // Reload the conversations, then refresh the unread badge. This needs the tabs to be set up,
    // since the badge is captured there.
    restartConversationLoader();
    updateUnreadBadge();
  }

  /**
   * Clear the conversations shown in the conversation list.
   */
  public void clearConversations()
  {
    if (conversationAdapter != null) {
      // Shows an empty list without touching the database; a later load refills it.
      conversationAdapter.setConversations(Collections.<Conversation>emptyList());
    }
  }
  
  /**
   * Update the unread conversation badge.
   * 
   * Queries the database to get the number of unread conversations and sets the
   * value displayed in the conversation badge and makes it visible. 
   */
  public void updateUnreadBadge() {
    int unreadConversations = getDatabase().getUnreadConversationCount();
    if (unreadConversations > 0) {
      // A count of 0 or less hides the badge instead of showing "0".
      conversationBadge.setText(String.valueOf(unreadConversations));            
      conversationBadge.setVisibility(View.VISIBLE);
    } else {
      conversationBadge.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Fragment is no longer visible.
   * 
   * @{inheritDoc}
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // The tab is saved and contacts are released on every pause. A later load re-registers them
    // through cacheContacts.
    saveSelectedTab();

    // Unregister from callbacks from contact lifecycle events
    releaseContacts();
  }

  /**
   * Fragment has resumed visibility.
   * 
   * @{inheritDoc}
   */
  @Override
  public void onResume()
  {
    super.onResume();
    restoreTabSelection();
  }
  
  /**
   * Save the state of this instance.
   * 
   * @{inheritDoc}
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // Save the selected tab
    outState.putString("tabSelected", tabHost.getCurrentTabTag());
  }
}
