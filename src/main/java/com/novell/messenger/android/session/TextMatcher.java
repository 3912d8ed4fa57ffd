package com.novell.messenger.android.session;

/**
 * Finds a search query in a text, ignoring case like the search itself.
 */
public class TextMatcher {

    /**
     * @return the index where query starts in text, or -1 when it is not there or is empty
     */
    public static int findMatchIndex(String text, String query) {
        if (text == null || query == null || query.length() == 0) {
            return -1;
        }
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                return i;
            }
        }
        return -1;
    }
}
