/*
 * Stand-in for the messenger client library: a server notification ("alert") delivered through
 * MessengerListener.onNotification.
 */
package com.novell.messenger;

public class Alert {
    private final String text;

    Alert(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
