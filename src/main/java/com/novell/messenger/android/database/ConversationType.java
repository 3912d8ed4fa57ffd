/*
 * Lists the four conversation kinds; their ordinals 0 to 3 double as the stored and parcelled
 * codes.
 */
package com.novell.messenger.android.database;

public enum ConversationType {

    ConversationTypeTwoWay,
    ConversationTypeGroup,
    ConversationTypeBroadCast,
    ConversationTypeChatRoom;

    public static ConversationType fromCode( int code ) {

        // Codes outside 0 to 3 match no case and keep this two-way default, so fromCode never
        // returns null.
        ConversationType type = ConversationTypeTwoWay;

        switch( code ) {
            case 0:
                type = ConversationTypeTwoWay;
                break;
            case 1:
                type = ConversationTypeGroup;
                break;
            case 2:
                type = ConversationTypeBroadCast;
                break;
            case 3:
                type = ConversationTypeChatRoom;
                break;
        }

        return type;
    }
}
