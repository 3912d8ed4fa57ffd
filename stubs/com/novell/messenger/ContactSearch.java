/*
 * Stand-in for the messenger client library: an asynchronous directory search. start sends the
 * query; getState is 1 (running) until fetch has taken the server's answer, then 2 (done with
 * results) or 3 (failed).
 */
package com.novell.messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ContactSearch {
    private final MessengerSession session;
    private CompletableFuture<Map<String, Object>> request;
    private int state = 1;

    ContactSearch(MessengerSession session) {
        this.session = session;
    }

    public int start(String filter, boolean flag) {
        request = session.send("search", "filter", filter);
        return getStatus();
    }

    /** 0 while the search runs or after it succeeded, else the error code. */
    public int getStatus() {
        return request.isDone() ? MessengerSession.rc(request.getNow(null)) : 0;
    }

    public int getState() {
        return state;
    }

    @SuppressWarnings("unchecked")
    public int fetch(SearchResults results) {
        if (!request.isDone()) {
            return 0;
        }
        Map<String, Object> reply = request.getNow(null);
        int rc = MessengerSession.rc(reply);
        if (rc != 0) {
            state = 3;
            return rc;
        }
        List<Contact> hits = new ArrayList<Contact>();
        for (Map<String, Object> m : (List<Map<String, Object>>) reply.get("results")) {
            hits.add(session.contact(m));
        }
        results.contacts = hits;
        state = 2;
        return 0;
    }
}
