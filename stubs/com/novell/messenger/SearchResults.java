/*
 * Stand-in for the messenger client library: the hits of a directory search, filled by
 * ContactSearch.fetch.
 */
package com.novell.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SearchResults {
    List<Contact> contacts = new ArrayList<Contact>();

    public SearchResults() {
    }

    public Enumeration<Contact> elements() {
        return Collections.enumeration(contacts);
    }
}
