/*
 * Stand-in for the messenger client library: a conference acknowledgement status, only a parameter
 * type of MessengerListener.onConferenceAck, which this stand-in never raises.
 */
package com.novell.messenger;

public class ConferenceStatus {
}
