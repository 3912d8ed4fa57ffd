/*
 * Enumerates the message and event kinds stored with each message. Each constant's position is
 * also its numeric code, and fromCode turns a stored or parcelled code back into a constant.
 */
package com.novell.messenger.android.database;

public enum MessageType {
    Normal,
    AutoReply,
    Broadcast,
    SystemBroadcast,
    JoinEvent,
    LeaveEvent,
    InviteEvent,
    Notification,
    Error,
    ErrorMessageNotSent,
    ErrorUndeliverable,
    UNUSED,
    TypingEvent;


    /**
     * Maps the code found in Message objects to the correct MessageType
     *
     * @param code int indicator of the message
     *
     * @return MessageType of the event
     */
    public static MessageType fromCode( int code ) {

        // Starting from Normal means any code outside 0 to 12, for example -1 or 13, yields Normal
        // rather than null or an exception.
        MessageType type = Normal;

        switch( code ) {
            case 0:
                type = Normal;
                break;
            case 1:
                type = AutoReply;
                break;
            case 2:
                type = Broadcast;
                break;
            case 3:
                type = SystemBroadcast;
                break;
            case 4:
                type = JoinEvent;
                break;
            case 5:
                type = LeaveEvent;
                break;
            case 6:
                type = InviteEvent;
                break;
            case 7:
                type = Notification;
                break;
            case 8:
                type = Error;
                break;
            case 9:
                type = ErrorMessageNotSent;
                break;
            case 10:
                type = ErrorUndeliverable;
                break;
            case 11:
                type = UNUSED;
                break;
            // Code 12 follows UNUSED at 11, so the case numbers match the ordinals only while
            // UNUSED keeps its slot.
            case 12:
                type = TypingEvent;
                break;
        }

        return type;
    }
}
