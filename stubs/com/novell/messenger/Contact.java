/*
 * Stand-in for the messenger client library: a directory user as the session knows it (names,
 * presence, details). MessengerSession keeps one instance per DN and updates it from the server.
 * getServer/getPort/getUsername/getPassword carry first name, last name, full name and e-mail,
 * which is how the app's details screen reads them.
 */
package com.novell.messenger;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Contact {
    private final MessengerSession session;
    private final String dn;
    private String commonName;
    private String givenName;
    private String surname;
    private String fallbackName;
    private String fullName;
    private String email;
    private String statusText;
    private int presence;
    private Map<String, String[]> attributes = new LinkedHashMap<String, String[]>();

    Contact(MessengerSession session, String dn) {
        this.session = session;
        this.dn = dn;
        this.fallbackName = dn;
    }

    /** Takes the values of a contact frame from the server. */
    @SuppressWarnings("unchecked")
    synchronized void update(Map<String, Object> m) {
        if (!m.containsKey("cn")) {
            return;
        }
        commonName = (String) m.get("cn");
        givenName = (String) m.get("given");
        surname = (String) m.get("sn");
        fallbackName = (String) m.get("fallback");
        fullName = (String) m.get("full");
        email = (String) m.get("email");
        presence = (Integer) m.get("presence");
        statusText = (String) m.get("text");
        Map<String, String[]> attrs = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : ((Map<String, List<String>>) m.get("attrs")).entrySet()) {
            attrs.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        attributes = attrs;
    }

    public String getDn() {
        return dn;
    }

    public synchronized String getDisplayName() {
        return fullName != null ? fullName : fallbackName;
    }

    public synchronized int getPresence() {
        return presence;
    }

    public synchronized String getStatusText() {
        return statusText;
    }

    public synchronized String getCommonName() {
        return commonName;
    }

    public synchronized String getGivenName() {
        return givenName;
    }

    public synchronized String getSurname() {
        return surname;
    }

    public synchronized String getFallbackName() {
        return fallbackName;
    }

    public synchronized boolean isOnline() {
        return presence == 2;
    }

    /** Starts presence monitoring of this user, who need not be in the contact list. */
    public int flag() throws ProtocolException {
        return MessengerSession.rc(session.call("flag", "dn", dn, "on", Boolean.TRUE));
    }

    public int unflag() throws ProtocolException {
        return MessengerSession.rc(session.call("flag", "dn", dn, "on", Boolean.FALSE));
    }

    /** First name. */
    public synchronized String getServer() {
        return givenName;
    }

    /** Last name. */
    public synchronized String getPort() {
        return surname;
    }

    /** Full name. */
    public synchronized String getUsername() {
        return fullName;
    }

    /** E-mail address. */
    public synchronized String getPassword() {
        return email;
    }

    public synchronized Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public synchronized String[] getAttributeValues(String name) {
        String[] values = attributes.get(name);
        return values != null ? values : new String[0];
    }
}
