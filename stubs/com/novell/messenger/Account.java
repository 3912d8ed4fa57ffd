/*
 * Stand-in for the messenger client library: an account update, only a parameter type of
 * MessengerListener.onSessionUpdate, which this stand-in never raises.
 */
package com.novell.messenger;

public class Account {
}
