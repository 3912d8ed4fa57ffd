/*
 * Carries one chat message: text, sender id, timestamp, conversation id and participant id, plus
 * its message type, the type of its conversation and an optional sender display name. It is filled
 * by constructors or from a parcel, or from a cursor whose column names follow the history
 * projection of MessengerDataProvider (aliases such as conversations_type and participants__id).
 * Both enums go into the parcel as ordinals and come back through fromCode, so the write order and
 * read order must match field for field.
 */
package com.novell.messenger.android.database;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

	private int messageId;
    private String text;
    private long timestamp;
    private int fromId;
    private int conversationId;
    /**
     * These initializers supply the types for constructors that do not set them; the four-argument
     * text-first constructor relies on them for Normal and two-way.
     */
    private MessageType messageType = MessageType.Normal;
    private ConversationType conversationType = ConversationType.ConversationTypeTwoWay;
    private int participantsId;
    private String displayName;

    public Message(){

    }

    /**
     * Leaves messageId, participantsId and displayName at their defaults and keeps the two-way
     * conversation type. Its argument order differs from the four-argument constructor, which puts
     * text first.
     */
    public Message(int conversationId, int fromId, String text, long timestamp, MessageType messageType){

        this.text = text;
        this.timestamp = timestamp;
        this.fromId = fromId;
        this.conversationId = conversationId;
        this.messageType = messageType;

    }
	public Message(Cursor cursor){
        setMessageId(cursor.getInt(cursor.getColumnIndex("_id")));
        setText(cursor.getString(cursor.getColumnIndex("message_text")));
        setFromId(cursor.getInt(cursor.getColumnIndex("from_id")));
        setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        // Indexes values() directly, so a stored code of 2 gives Broadcast, while a code outside 0
        // to 12 throws rather than falling back to Normal as fromCode does.
        setMessageType(MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))]);
        setConversationId(cursor.getInt(cursor.getColumnIndex("conversation_id")));
        setConversationType(ConversationType.fromCode(cursor.getInt(cursor.getColumnIndex("conversations_type"))));
        setParticipantsId(cursor.getInt(cursor.getColumnIndex("participants__id")));
        // display_name is optional: a cursor without it leaves displayName null, while every other
        // column read above must be present.
        int nameIndex = cursor.getColumnIndex("display_name");
        if( nameIndex > -1 ) {
        setDisplayName(cursor.getString(nameIndex));
        }
	}

    /**
     * Message type stays Normal and conversation type stays two-way through the field
     * initializers; messageId and participantsId stay 0.
     */
    public Message( String text, int fromId, long timestamp, int conversationId ){
        this.text = text;
        this.fromId=fromId;
        this.timestamp=timestamp;
        this.conversationId=conversationId;

    }

    public String getText() {
        return text;

    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFromId() {
        return fromId;

    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getTimestamp() {
        return timestamp;

    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getConversationId() {
        return conversationId;

    }

    public void setParticipantsId(int participantsId) {
        this.participantsId = participantsId;
    }

    public int getMessageId() {
        return messageId;

    }

    public MessageType getMessageType() {
        return messageType;

    }

    public ConversationType getConversationType() {
        return conversationType;

    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isGroupConversation() {
        // True only for ConversationTypeGroup; broadcast and chat-room conversations return false.
        return conversationType == ConversationType.ConversationTypeGroup;
    }

    public int getParticipantsId () {
        return participantsId;
    }

	public int describeContents () {
		return 0;
	}

	/**
	 * Reads in the exact order writeToParcel writes; enum codes pass through fromCode, so an
	 * unknown code becomes Normal or two-way instead of throwing.
	 */
	private Message(Parcel src){
        messageId = src.readInt();
        text = src.readString();
        timestamp = src.readLong();
        fromId = src.readInt();
        conversationId = src.readInt();
        messageType = MessageType.fromCode(src.readInt());
        participantsId = src.readInt();
        conversationType = ConversationType.fromCode(src.readInt());
        displayName = src.readString();
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>(){

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

    @Override
    public String toString(){
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(" Message Object ")
                  .append(" ConversationId: " + getConversationId())
                  .append(" MessageId: " + getMessageId())
                  .append(" Message: " + getText())
                  .append(" TimeStamp: " + getTimestamp())
                  .append(" FromId: " + getFromId())
                  .append(" Type: " + getMessageType().ordinal())
                  .append(" ParticipantsId: " + getParticipantsId())
                  .append(" ConversationType: " + getConversationType().ordinal())
                  .append(" DisplayName: " + displayName);

        return strBuilder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag){

        dest.writeInt(messageId);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeInt(fromId);
        dest.writeInt(conversationId);
        // Enums go out as ordinals, so reordering or inserting constants in MessageType or
        // ConversationType changes which constant fromCode returns when the parcel is read.
        dest.writeInt(messageType.ordinal());
        dest.writeInt(participantsId);
        dest.writeInt(conversationType.ordinal());
        dest.writeString(displayName);


    }
}
