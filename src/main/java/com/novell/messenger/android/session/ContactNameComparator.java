package com.novell.messenger.android.session;

import java.util.Comparator;

/**
 * Orders names ignoring case, as the contact list orders its folders.
 */
public class ContactNameComparator implements Comparator<String> {

    @Override
    public int compare(String left, String right) {
        return left.compareToIgnoreCase(right);
    }
}
