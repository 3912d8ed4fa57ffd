/*
 * Searches local contacts, stored messages and the server directory as the user types, and shows
 * each kind of result in its own section of one list. A TextWatcher fills the local sections at
 * once and schedules a directory search on a Timer 800 ms later, replacing any pending one. The
 * server's answer comes back through SearchCallback, which looks up the search fragment by id and
 * hands the results to applySearchResults. That method drops results whose query no longer matches
 * the text and removes contacts already shown locally. onResume creates the Timer and attaches the
 * watcher, and onPause detaches it and cancels the Timer, so each resume starts with a fresh
 * timer.
 */
package com.novell.messenger.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.util.AvatarHelper;
import com.novell.messenger.android.session.TextMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseSearchFragment extends Fragment {
    private final static String TAG = "SearchFragment";

    /**
     * Set in onCreate; onCreateView and every search and open path rely on both being set.
     */
    private MessengerDatabase database;
    private BaseActivity activity;

    // Debounces directory searches while the user types
    private Timer timer;
    /**
     * The most recently scheduled directory search, kept so the next keystroke can cancel it
     * before it runs.
     */
    private SearchTimerTask searchTask;
    private TextWatcher textWatcher;
    /**
     * Used only around clearing the directory section when the text becomes empty.
     */
    private final Object lock = new Object();

    private ProgressBar progressBar;
    private EditText searchText;
    private ListView resultsList;
    /**
     * Built in onCreateView. conversationsSection stays null when hasConversationSection returns
     * false, so each use of it sits behind that check.
     */
    private SectionAdapter.Section contactsSection;
    private SectionAdapter.Section recentContactsSection;
    private SectionAdapter.Section conversationsSection;
    private SectionAdapter.Section directorySection;

    /**
     * A list section whose rows show matching messages with their conversation header, the matched
     * text highlighted and an optional quick-action button.
     */
    public static class ConversationResultsSection extends SectionAdapter.Section {
        protected BaseActivity activity;
        protected MessengerDatabase database;
        protected EditText searchText;
        protected ContactDetailActionAdapter clickListener;

        public ConversationResultsSection(BaseActivity activity,
                                          EditText searchText,
                                          String titleName,
                                          int viewType,
                                          ContactDetailActionAdapter clickHandler) {
            super(titleName, viewType);
            this.activity = activity;
            this.database = MessengerDatabase.getInstance(activity);
            this.searchText = searchText;
            this.clickListener = clickHandler;
        }

        /**
         * Group conversations take name, icon and presence from the group record; others use the
         * sender contact, and if that contact is not in the database the header is left as
         * inflated.
         */
        private void bindConversationHeader(TextView headerName, ImageView badgePresence, Message message){
            Log.d(TAG, "entered SetIconAndDisplayName");
            if(message.isGroupConversation()){
                Log.d(TAG, "entered SetIconAndDisplayName isGroup conversation: " + "true");

                String groupName = database.getConversationTitle(message.getConversationId());
                Log.d(TAG, "entered SetIconAndDisplayName isGroup conversation: " + groupName);
                AvatarHelper.setGroupTitle(activity, headerName, groupName);

                // The open state of the conversation is what the group icon receives as its online
                // flag.
                boolean isOnline = database.isConversationOpen(message.getConversationId());
                AvatarHelper.setGroupIcon(activity, badgePresence, isOnline);

            } else {
                Contact conversationSender = database.getContactById(message.getFromId());
                if (conversationSender != null) {
                    AvatarHelper.bindContact(activity, badgePresence, headerName, null, conversationSender);
                }

            }
        }

        @Override
        public View createView(int position) {
            // Only Message items get a row; any other item yields null.
            Object item = getItem(position);
            if (item instanceof Message) {
                return createConversationView((Message) item);
            }
            return null;
        }

        protected View createConversationView(final Message message) {
            View listItem = LayoutInflater.from(activity).inflate(R.layout.search_result, null);
            assert listItem != null;

            TextView displayNameText = (TextView) listItem.findViewById(R.id.displayNameText);
            ImageView iconImage = (ImageView) listItem.findViewById(R.id.icon);

            // for search, we want to find the result that's in the text of the message

            TextView subText = (TextView) listItem.findViewById(R.id.subText);
            subText.setText("");

            bindConversationHeader(displayNameText, iconImage, message);

            String messageText = message.getText();
            String highlightText;
            // A null Editable is treated as an empty query.
            if (searchText.getText() != null) {
                highlightText = searchText.getText().toString();
            } else {
                highlightText = "";
            }
            // BufferType.SPANNABLE makes the TextView hold a Spannable, which the cast below
            // relies on to attach the highlight span.
            subText.setText(message.getText(), TextView.BufferType.SPANNABLE);
            // The span starts at the match index and runs for the query's length; for example,
            // index 6 with the query "wor" highlights characters 6 to 8 (end 9 exclusive). A
            // result of -1 means no match and leaves the text plain.
            int index = TextMatcher.findMatchIndex(messageText, highlightText);
            if (index > -1) {
                Spannable text = (Spannable) subText.getText();
                if (text != null) {
                    BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);
                    text.setSpan(span, index, index + highlightText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subText.setText(text);
                }
            }
            View actionButton = listItem.findViewById(R.id.quickActionButton);
            // Without a handler the quick-action button is removed. With one, the sender contact
            // is looked up when the button is tapped, not when the row is built.
            if (this.clickListener != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Contact contact = database.getContactById(message.getFromId());
                        clickListener.onContactModeAction(v.findViewById(R.id.quickActionIcon), contact, message);
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
            return listItem;
        }
    }

    // Runs the directory search once the typing delay has passed
    private class SearchTimerTask extends TimerTask {
        /**
         * The text this task searches for; it is also handed to SearchCallback so stale answers
         * can be recognised.
         */
        private String query;

        public SearchTimerTask(String filter) {
            this.query = filter;
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }

        @Override
        public void run() {
            // run executes on the Timer's background thread, which is why the spinner is changed
            // through setProgressVisible rather than directly.
            NMService service = activity.getService();
            // Without a service no result comes back to hide the spinner.
            setProgressVisible(service != null);
            if (service != null) {
                // The callback carries the query so applySearchResults can discard answers for
                // text the user has since changed. It is tied to the activity's callback fragment
                // rather than to this fragment.
                service.searchContacts(query, new SearchCallback(query, ((BaseActivity) getActivity()).getCallbackFragment()));
            }
        }
    }


    /*
        Shows the directory results unless the search text has changed since the query.
        Contacts already found in the local sections are left out.
     */
    protected void applySearchResults(String query, List<Contact> contacts) {
        // The spinner is hidden whether or not the results are used.
        setProgressVisible(false);

        String currentText = "";
        if (searchText.getText() != null) {
            currentText = searchText.getText().toString();
        }
        // For example, an answer for "ab" that arrives after the text became "abc" fails this
        // check and is only logged.
        if (currentText.equals(query)) {
            // Removes each directory contact whose distinguished name matches one in the contacts
            // or recent-contacts section. The iterator is used so removal during the walk is
            // allowed.
            for (Iterator<Contact> it = contacts.iterator(); it.hasNext(); ) {
                Contact directoryContact = it.next();
                // The combined local list is rebuilt for each directory contact. When the contacts
                // section has no item list, nothing is removed.
                if (contactsSection.getItems() != null) {
                    List<Contact> localContacts = new ArrayList<>((List<Contact>) contactsSection.getItems());
                    localContacts.addAll((List<Contact>) recentContactsSection.getItems());
                    for (Contact localContact : localContacts) {
                        if (directoryContact.getDistinguishedName().equals(localContact.getDistinguishedName())) {
                            it.remove();
                            break;
                        }
                    }
                }
            }

            directorySection.setItems(contacts);
            refreshResults();
        } else {
            Log.i(TAG, "SearchDirectoryTask onSuccess. Ignoring results because text has changed.");
        }
    }

    public MessengerDatabase getDatabase() {
        return this.database;
    }

    /*
            Opens the conversation for a selected contact or message
     */
    protected void openItem(Object item) {
        // Contacts open their conversation through openResult with no message. Messages open the
        // conversation they belong to. Other item types are ignored.
        if (item instanceof Contact) {
            openResult((Contact) item, null);
        } else if (item instanceof Message) {
            openConversation((Message) item);
        }

    }

    /*
            Handles a tapped result item
    */
    abstract void onItemSelected(Object item);

    private void openResult(Contact result, Message message) {
        // An id of -1 marks a contact not stored in the database. It is saved first so
        // getConversationId can resolve its distinguished name.
        if (result.getId() == -1) {
            // The contact is not known, create a local contact
            getDatabase().saveContact(result.getDistinguishedName(), result.getDisplayName(), result.getPresence(), result.getStatusText());
        }
        int conversationId = getDatabase().getConversationId(result.getDistinguishedName());
        // message is null when opening from a contact result.
        MessengerMain.openConversation(getActivity(), conversationId, message);
    }

    private void openConversation(Message message) {
        // Group and chat-room messages open by their own conversation id. Broadcast and two-way
        // messages go through the conversation's contact, which openResult saves first when it is
        // unstored. Any other type opens nothing.
        switch (message.getConversationType()) {
            case ConversationTypeGroup:
            case ConversationTypeChatRoom: {
                MessengerMain.openConversation(getActivity(), message.getConversationId(), message);
                break;
            }
            case ConversationTypeBroadCast:
            case ConversationTypeTwoWay: {
                Contact contact = getDatabase().getContactForConversation(message.getConversationId());
                openResult(contact, message);
                break;
            }
        }
    }

    public EditText getSearchText() {
        return this.searchText;
    }

    public ListView getResultsList() {
        return this.resultsList;
    }

    // Whether the conversation results section is shown
    public abstract boolean hasConversationSection();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The cast requires the host to be a BaseActivity; its service is read from it on every
        // search.
        activity = (BaseActivity) getActivity();
        database = MessengerDatabase.getInstance(getActivity());
    }

    /*
            Builds one section per kind of result. Local contacts and conversations
            are searched on every text change; the directory search is delayed
            and replaced while the user keeps typing. Empty text clears all sections.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        assert view != null;
        searchText = (EditText) view.findViewById(R.id.searchText);
        progressBar = (ProgressBar) view.findViewById(R.id.spinnerProgressBar);
        SectionAdapter adapter = new SectionAdapter(getActivity());
        // Each section gets its own view type number, 0 to 3 in adding order, and its own
        // ContactActionMenu argument; the recent and directory sections share 6.
        contactsSection = new ContactSectionAdapter(getActivity(),
                getResources().getString(R.string.found_in_contacts),
                0, new ParticipantActionAdapter() {
            @Override
            public void onContactAction(View view, Contact contact) {
                new ContactActionMenu(getActivity(), 4).showContactMenu(view, contact);
            }
        });

        adapter.addSection(contactsSection);
        recentContactsSection = new ContactSectionAdapter(getActivity(),
                getResources().getString(R.string.found_in_recent_contacts),
                1, new ParticipantActionAdapter() {
            @Override
            public void onContactAction(View view, Contact contact) {
                new ContactActionMenu(getActivity(), 6).showContactMenu(view, contact);
            }
        });
        adapter.addSection(recentContactsSection);

        if (hasConversationSection()) {
            conversationsSection = new ConversationResultsSection((BaseActivity) getActivity(),
                    searchText,
                    getResources().getString(R.string.found_in_conversations),
                    2, new ContactDetailActionAdapter() {
                @Override
                public void onContactModeAction(View view, Contact contact, Message message) {

                    new ContactActionMenu(getActivity(), 5).showContactModeMenu(view, contact, message);
                }
            });
            adapter.addSection(conversationsSection);
        }

        directorySection = new ContactSectionAdapter(getActivity(),
                getResources().getString(R.string.found_in_directory),
                3, new ParticipantActionAdapter() {
            @Override
            public void onContactAction(View view, Contact contact) {
                new ContactActionMenu(getActivity(), 6).showContactMenu(view, contact);
            }
        });

        adapter.addSection(directorySection);

        resultsList = (ListView) view.findViewById(R.id.results);
        resultsList.setHeaderDividersEnabled(false);
        resultsList.setAdapter(adapter);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // Non-empty text runs the local searches synchronously on the UI thread and shows
                // the spinner until the directory answer arrives.
                if (text.length() > 0) {
                    setProgressVisible(true);

                    ArrayList<Contact> contacts = new ArrayList<>();
                    ArrayList<Contact> recentContacts = new ArrayList<>();
                    List<Contact> localResults = database.searchContacts(text);
                    // Contacts the service reports online go to the contacts section and the rest
                    // go to the recent-contacts section.
                    partitionByOnline(localResults, contacts, recentContacts);
                    contactsSection.setItems(contacts);
                    recentContactsSection.setItems(recentContacts);

                    if (hasConversationSection()) {
                        List<Message> conversationResults = database.searchMessages(text);
                        conversationsSection.setItems(conversationResults);
                    }

                    // Replace any pending directory search with one for the current text
                    if (searchTask != null) {
                        searchTask.cancel();
                    }
                    searchTask = new SearchTimerTask(text);
                    // With the 800 ms delay, typing "a", "ab" and "abc" within that time cancels
                    // the first two tasks, so only "abc" reaches the server.
                    timer.schedule(searchTask, 800);

                } else {
                    contactsSection.clearItems();
                    recentContactsSection.clearItems();
                    if (hasConversationSection()) {
                        conversationsSection.clearItems();
                    }
                    synchronized (lock) {
                        directorySection.clearItems();
                    }
                }
                // Runs for both branches so the list redraws after the sections change.
                refreshResults();
            }
        };

        searchText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard();
                // Returning false leaves the touch unconsumed, so the EditText still handles it as
                // usual.
                return false;
            }
        });

        // User clicks on a contact or message; this is how you catch that
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The item is whatever the SectionAdapter returns for that position; subclasses
                // decide in onItemSelected what to do with it.
                Object selectedItem = resultsList.getItemAtPosition(position);
                onItemSelected(selectedItem);
            }
        });
        return view;
    }

    /*
        Stop listening for text changes and cancel pending directory searches
     */
    @Override
    public void onPause() {
        super.onPause();
        searchText.removeTextChangedListener(textWatcher);
        // A cancelled Timer cannot schedule again, which is why onResume builds a new one before
        // reattaching the watcher.
        timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created before the watcher is attached, so afterTextChanged has a live timer to schedule
        // on.
        timer = new Timer();

        searchText.addTextChangedListener(textWatcher);
    }

    private void refreshResults() {
        // Skips the redraw while the fragment is detached or hidden; the sections still hold the
        // new items for the next refresh.
        if (!isDetached() && isVisible()) {
            BaseAdapter adapter = (BaseAdapter) resultsList.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both output lists are cleared first. With no service, every result counts as online and all
     * of them land in the first list.
     */
    private void partitionByOnline(List<Contact> searchResults,
                                   List<Contact> onlineResults,
                                   List<Contact> offlineResults) {
        onlineResults.clear();
        offlineResults.clear();
        NMService service = activity.getService();

        if (service != null) {
            for (Contact contact : searchResults) {
                if (service.isContactOnline(contact.getDistinguishedName())) {
                    onlineResults.add(contact);
                } else {
                    offlineResults.add(contact);
                }
            }
        } else {
            onlineResults.addAll(searchResults);
        }
    }

    /**
     * May be called from the Timer thread. The change is posted to the UI thread and dropped when
     * the activity is gone or finishing.
     */
    private void setProgressVisible(final boolean visible) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /*
           Focuses the search field and shows the soft keyboard
     */
    public void showKeyboard() {
        searchText.requestFocus();
        searchText.requestFocusFromTouch();
        InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(searchText, 0);
    }

    /**
     * Being static, it holds no reference to the fragment that started the search; the live search
     * fragment is looked up when the answer arrives.
     */
    private static class SearchCallback extends ResultCallback<List<Contact>> {
        private final String query;

        public SearchCallback(String query, RetainedFragment fragment) {
            super(fragment);
            this.query = query;
        }

        // The main screen's search is R.id.searchFragment, the invite screen's R.id.inviteSearchFragment.
        private SearchFragment findSearchFragment(BaseActivity activity) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.searchFragment);
            if (fragment == null)
                fragment = activity.getSupportFragmentManager().findFragmentById(R.id.inviteSearchFragment);
            return (SearchFragment) fragment;
        }

        @Override
        public void onError(int code, Throwable cause) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            // Nothing is applied when the activity is gone or not resumable. An error is applied
            // as an empty list, so the spinner is hidden and the directory section is emptied.
            if (activity != null && activity.isResumable()) {
                SearchFragment searchFragment = findSearchFragment(activity);
                if (searchFragment != null) {
                    searchFragment.applySearchResults(query, Collections.<Contact>emptyList());
                }
                Log.e(TAG, "Search returned error " + code);
            }
        }

        @Override
        public void onSuccess(List<Contact> contacts) {
            BaseActivity activity = (BaseActivity) getFragment().getActivity();
            if (activity != null && activity.isResumable()) {
                SearchFragment searchFragment = findSearchFragment(activity);
                if (searchFragment != null) {
                    searchFragment.applySearchResults(query, contacts);
                }
            }
        }
    }
}
