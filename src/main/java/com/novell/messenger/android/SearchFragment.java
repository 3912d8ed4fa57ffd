package com.novell.messenger.android;

/**
 * The main screen's search (R.id.searchFragment): a tapped contact or message opens its
 * conversation.
 */
public class SearchFragment extends BaseSearchFragment {

    @Override
    public boolean hasConversationSection() {
        return true;
    }

    @Override
    void onItemSelected(Object item) {
        openItem(item);
    }
}
