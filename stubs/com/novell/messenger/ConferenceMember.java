/*
 * Stand-in for the messenger client library: a conference member record, only a parameter type of
 * MessengerListener callbacks that this stand-in never raises.
 */
package com.novell.messenger;

public class ConferenceMember {
}
