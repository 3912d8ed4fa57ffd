package com.novell.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.util.SenderColorAssigner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds message rows from a cursor. Event and error rows go into the group info view and hide the
 * bubble. All other rows get a chat bubble built in bindItem. Views are recycled, so every bind
 * has to set again whatever a previous row may have changed.
 */
@SuppressWarnings("deprecation")
public class MessageAdapter extends android.support.v4.widget.CursorAdapter {
	private int listWidth = 0;
	private int firstMessageId;
	private final HashMap<Integer, SenderColorAssigner> senderColors;
	private MessageObserver actionListener;
	private int fromColor;

    // We have 4 view types:
	//      0 - Invite / Join / Leave event
	//      1 - Message not sent (outgoing)
	//      2 - Error message
	//		3 - Normal (in/out) message with possible event
	private int currentUserId;
	private AppPreferences preferences;
	private Context context;
	
	public MessageAdapter(Context context, Cursor c, MessageObserver actionListener) {
		super(context, c, false);
		this.actionListener = actionListener;
		// Get the context so we can get at the strings.xml file
		this.context = context;
		preferences = AppPreferences.getInstance(context);
		
		fromColor = context.getResources().getColor(R.color.default_from_message_color);
		// Make a place to store color assignments for senders
		senderColors = new HashMap<Integer, SenderColorAssigner>();
	}

	//returns a message color for a non-outgoing messages
	private int getMessageColor(Message details) {
		int conversationId = details.getConversationId();
		SenderColorAssigner colorAssigner = senderColors.get(conversationId);
		if (colorAssigner == null) {
			colorAssigner = new SenderColorAssigner();
			senderColors.put(conversationId, colorAssigner);
		}
		int colorId = colorAssigner.getColorFor(details.getFromId());
		return mContext.getResources().getColor(colorId);
	}
	
	//returns the image to be used as the status icon
	private Drawable getStatusIcon(MessageType type){
		Drawable result = null;
		if ( type != null ) {
			switch (type)
			{
				case Broadcast: 
				case SystemBroadcast:
					result = context.getResources().getDrawable(R.drawable.bcast_icon_left);
					break;
				case Error:
				case ErrorMessageNotSent:
				case ErrorUndeliverable:
					result = context.getResources().getDrawable(R.drawable.error);
					break;
			}
		}
		return result;
	}
	
	/**
	 * Headers always pass true. The message's own time line passes false.
	 */
	private String formatLongTimestamp(Message details, boolean bIncludeDate){
		DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
		df.setTimeZone(TimeZone.getDefault());
		
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
		tf.setTimeZone(TimeZone.getDefault());
	
		Date date = new Date(details.getTimestamp());
		String time = tf.format(date);
		String timeStamp = df.format(date);
	
		Date today = new Date();
		// Only the time is shown when the caller did not ask for the date and the message is from
		// today in the default time zone. Otherwise the date is followed by a space and the time.
		// The deprecated Date getters are covered by the class-level suppression.
		boolean bIncTimeOnly = ((!bIncludeDate) && (date.getYear() == today.getYear()) && ((date.getMonth() == today.getMonth()) && (date.getDate() == today.getDate())));
		if (!bIncTimeOnly)
			timeStamp += " " + time;
		else
			timeStamp = time;
		
		return timeStamp;
	}
	
	/**
	 * Each view is set on both sides of every branch because the row may be recycled from another
	 * message. A setting left out on one side would carry over from the previous row.
	 */
	private void bindItem(View view, ViewHolder holder, Context context, Cursor cursor, final Message details, int viewPosition) {
		// Clear message text value
		holder.messageText.setText("");
		// A message is outgoing when its sender is the user recorded by setConversation.
		final boolean outMessage = details.getFromId() == currentUserId;
		// Hide the group info view
		holder.groupInfoLayout.setVisibility(View.GONE);
		if (shouldShowHeader(viewPosition, details)) {
			// message headers always show the date
			String timeStamp= formatLongTimestamp(details, true);
			if (details.isGroupConversation()) {
				timeStamp= context.getResources().getString(R.string.group_conversation) + " "+ timeStamp;
			}				
			holder.messageHeaderText.setText(timeStamp);
			//Display header text
			holder.messageHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.messageHeaderText.setVisibility(View.VISIBLE);
			holder.messageHeaderLayout.setVisibility(View.VISIBLE);
		} else {
			// Set the message header to empty and hide this view
			holder.messageHeaderText.setText("");
			holder.messageHeaderLayout.setVisibility(View.GONE);
			holder.messageHeaderText.setVisibility(View.GONE);
		}


		SpannableString body= new SpannableString(details.getText());
		// Convert to use images in emoticons
		if (this.preferences.isDisplayEmoticons()) {
			// Emoticons are drawn as 20 dp squares. At a density of 2.0 that is 40 by 40 pixels.
			int width= (int) (20 * context.getResources().getDisplayMetrics().density);

			// List of emoticons to deal with
			List<EmoticonMatch> matches = new ArrayList<EmoticonMatch>();
			Emoticon.findAll(details.getText(), matches);

			// Replace the text version of the emoticon with the image
			for (EmoticonMatch match: matches) {
				Drawable emoticonImage= context.getResources().getDrawable(match.getEmoticon().getDrawableRes());
				assert(emoticonImage != null);
				emoticonImage.setBounds(0, 0, width, width);
				// Each image covers only the characters between the match's start and end.
				body.setSpan(new ImageSpan(emoticonImage), match.getStart(), match.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		holder.messageText.setText(body);
		holder.messageText.setVisibility(View.VISIBLE);

 		// Linkify reads the text already in the view and replaces it with a linked copy, so it
 		// must run after the body and its emoticon spans have been set.
 		Linkify.addLinks(holder.messageText, Linkify.ALL);
		LinearLayout.LayoutParams parms= ((LinearLayout.LayoutParams) holder.timestampLayout.getLayoutParams());

		// If this is from me...
		if (outMessage) {
			holder.messageFrom.setVisibility(View.GONE);
			// Show the timestamp if the user has it enabled
			if (preferences.isShowTimestamp()) {
				holder.timestampLayout.setVisibility(View.VISIBLE);
			} else {
				holder.timestampLayout.setVisibility(View.GONE);
			}

			holder.messageInfoLayout.setBackgroundDrawable(getBubbleBackground(details, false));
			LinearLayout.LayoutParams layout= ((LinearLayout.LayoutParams) holder.messageInfoLayout.getLayoutParams());
			if (layout != null) {
				layout.gravity = Gravity.RIGHT;
			}
			holder.messageInfoLayout.setLayoutParams(layout);

		} else { // This is not from me
			holder.timestampLayout.setVisibility(View.VISIBLE);
			holder.messageFrom.setVisibility(View.VISIBLE);

			// Ignore the show participants setting if in a group
			boolean showAuthor = preferences.isShowAuthorsName();
			// Always show it for group chats
			if (details.isGroupConversation()) {
				showAuthor= true;
			}
			boolean showTimestamp = preferences.isShowTimestamp();
			// Typing indicators show only the typing bubble. Text, author and timestamp are all
			// hidden.
			if (details.getMessageType() == MessageType.TypingEvent) {
				showAuthor= false;
				showTimestamp= false;
				holder.messageText.setText("");
				holder.messageText.setVisibility(View.GONE);
			}

			// The timestamp row is hidden only when neither the author nor the time is to be
			// shown.
			if (!showAuthor && !showTimestamp) {
				holder.timestampLayout.setVisibility(View.GONE);
			}

			// If the user has authors on show the author
			if (showAuthor) {
				holder.messageFrom.setText(buildEventText(details));
			} else {
				holder.messageFrom.setVisibility(View.GONE);
			}

			holder.messageInfoLayout.setBackgroundDrawable(getBubbleBackground(details, true));
			LinearLayout.LayoutParams layout= ((LinearLayout.LayoutParams) holder.messageInfoLayout.getLayoutParams());
			layout.gravity= Gravity.LEFT;
			holder.messageInfoLayout.setLayoutParams(layout);

			//Change author color
			if (details.getMessageType() == MessageType.Normal) {
				if (details.isGroupConversation()) {
					holder.messageFrom.setTextColor(getMessageColor(details));
				}
			}
		}

		// listWidth stays 0 until newView has run with a parent, and until then no width cap is
		// set. With a 1000 pixel list the text is capped at 700 pixels.
		if (listWidth != 0) {
			// Need to set the max width of the message to make sure it word wraps properly
			holder.messageText.setMaxWidth((int) (listWidth * .7f));
		}
		// If indicated show time
		if (preferences.isShowTimestamp()) {
			((TextView) view.findViewById(R.id.messageTime)).setText(formatLongTimestamp(details, false));
		}

		// The same handler is set on the bubble and on the text, so a long press on either reports
		// this message and whether it is outgoing.
		holder.messageInfoLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				actionListener.onMessageLongClick(details, outMessage);
				return true;
			}
		});
		holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				actionListener.onMessageLongClick(details, outMessage);
				return true;
			}
		});
	}

	/**
	 * Check to see if this message should have the time and date in the message
	 * @param position The position in the view
	 * @param details The current message details
	 * @return Whether to show the header with the date information
	 */
	private boolean shouldShowHeader(int position, Message details) {
		// See if we should show the date time for the first record
		if (position == 0)
			return true;
		// 600000 ms is ten minutes. If the previous message is at 12:00:00, one at 12:10:00 gets
		// no header and one at 12:10:01 does. A change of conversation always starts a new header.
		Message previousDetails = this.getMessage(position - 1);
		// see if we should have the date and time show on the message
		return details.getConversationId() !=previousDetails.getConversationId() ||
				(details.getTimestamp() - previousDetails.getTimestamp() > 600000);
	}

	/**
	 * Format the event content (some messages should show who sent it)
	 * @param details The message details
	 * @return The event string
	 */
	private SpannableString buildEventText(Message details) {
		// Returns an empty string when the sender name is null or empty. Types not listed add
		// nothing, so a Normal message gives just the name followed by a space.
		SpannableString newEvent= new SpannableString("");
		String sendingParticipant= details.getDisplayName();

		if (!TextUtils.isEmpty(sendingParticipant)) {
			String event= sendingParticipant+ " ";
			MessageType messageType= details.getMessageType();
			if (messageType != null) {
				switch (messageType) {
					case Broadcast: {
						event= event + context.getResources().getString(R.string.broadcast_message);
						break;
					}
					case SystemBroadcast: {
						event= event + context.getResources().getString(R.string.system_broadcast_message);
						break;
					}
					case AutoReply: {
						event= event + context.getResources().getString(R.string.auto_reply_message);
						break;
					}
					case Notification: {
						event= event + context.getResources().getString(R.string.notification_message);
						break;
					}
					case InviteEvent: {
						event= event + context.getResources().getString(R.string.invited_message);
						break;
					}
					case JoinEvent: {
						event= event + context.getResources().getString(R.string.join_message);
						break;
					}
					case LeaveEvent: {
						event= event + context.getResources().getString(R.string.left_message);
						break;
					}
				}
			}
			if (newEvent.toString() == "") {
				newEvent= new SpannableString(event);
			}
	 	}
		return newEvent;
	}

	/**
	 * A short style date
	 */
	private String formatShortTimestamp(Message details, boolean includeDate){

		DateFormat df;
	
		// Same rules as formatLongTimestamp. Here the date part uses the short format of the
		// default locale, not Android's date setting; the time part still follows Android's
		// setting.
		df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
		df.setTimeZone(TimeZone.getDefault());
		
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
		tf.setTimeZone(TimeZone.getDefault());
	
		Date date = new Date(details.getTimestamp());
		String time = tf.format(date);
		String timeStamp = df.format(date);
	
		Date today = new Date();
		boolean bIncTimeOnly = ((!includeDate) && (date.getYear() == today.getYear()) && ((date.getMonth() == today.getMonth()) && (date.getDate() == today.getDate())));
		if (!bIncTimeOnly)
			timeStamp += " " + time;
		else
			timeStamp = time;
		
		return timeStamp;
	}
	
	private Drawable getBubbleBackground(Message details, boolean incoming) {
		Drawable result=null;
		// A null type always gets the left bubble. Incoming types not listed below, and outgoing
		// types other than Normal, get null, which leaves the bubble with no background.
		if ((details.getMessageType() == null)) {
			return context.getResources().getDrawable(R.drawable.message_bubble_left);
		}
		if (incoming) {
			switch(details.getMessageType()) {
				case Normal:
				case AutoReply:
					result = context.getResources().getDrawable(R.drawable.message_bubble_left);
					break;
				case TypingEvent:
					result = context.getResources().getDrawable(R.drawable.message_bubble_typing);
					break;
				case SystemBroadcast:
				case Broadcast:
					result = context.getResources().getDrawable(R.drawable.bcast_bubble_left);
					break;			
			}
		}
		else
		{
			switch(details.getMessageType()) {
				case Normal:
					result = context.getResources().getDrawable(R.drawable.message_bubble_right);
					break;
			}
		}
		return result;
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Each new view also refreshes listWidth from the parent. The value is 0 if the list has
		// not been laid out yet.
		View newView= LayoutInflater.from(context).inflate(R.layout.message_item, null);

		// Grab the current list width
		if (parent != null)
			listWidth=  parent.getWidth();
		return newView;
	}
	
	/**
	 * Get the message at the specified position
	 * @param position of the message
	 * @return Message object
	 */
	public Message getMessage(int position) {
		// CursorAdapter.getItem moves the shared cursor to this position. A caller that still
		// needs the row it was on must read that row before calling. A new Message is built on
		// every call.
		Cursor cursor= (Cursor) super.getItem(position);
		return new Message(cursor);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Read the position and the message first. shouldShowHeader calls getMessage, which moves
		// this same cursor to the previous row, so afterwards the cursor no longer points at the
		// row being bound.
		int viewPosition = cursor.getPosition();
		Message details= new Message(cursor);

		// Update background color for group chats
		if (details.isGroupConversation())
			view.setBackgroundColor(context.getResources().getColor(R.color.group_backgrouund));
		else
			view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder ==null) {
			holder = new ViewHolder();

			holder.groupInfoLayout = (RelativeLayout) view.findViewById(R.id.groupInfoLayout);
			holder.messageHeaderLayout = (LinearLayout) view.findViewById(R.id.messageHeaderLayout);
			holder.messageHeaderText = (TextView) view.findViewById(R.id.messageHeaderText);
			holder.messageInfoLayout = (LinearLayout) view.findViewById(R.id.messageInfoLayout);
			holder.messageText = (EditText) view.findViewById(R.id.messageText);
			holder.groupInfoText = (TextView) view.findViewById(R.id.groupInfoText);
			holder.groupInfoImageView= (ImageView) view.findViewById(R.id.groupInfoImageView);
			holder.groupInfoTime= (TextView) view.findViewById(R.id.groupInfoTime);
			holder.messageFrom = (TextView) view.findViewById(R.id.messageFrom);
			holder.timestampLayout = (LinearLayout) view.findViewById(R.id.timestampLayout);

			view.setTag(holder);
		} else {
			// Reset the sender color of a recycled view
			holder.messageFrom.setTextColor(fromColor);
		}

		MessageType messageType= details.getMessageType();
		// Rows of type 0 only reuse views from other event rows, so this branch and the two below
		// must each reset what their own earlier binds set.
		if ((messageType == MessageType.InviteEvent) || (messageType == MessageType.JoinEvent) || (messageType == MessageType.LeaveEvent)) {
			// Show the group info view
			holder.groupInfoLayout.setVisibility(View.VISIBLE);
			// See if there should be the header date time information
			if (shouldShowHeader(viewPosition, details)) {
				String timeStamp= formatLongTimestamp(details, true);
				if (details.isGroupConversation())
					timeStamp= context.getResources().getString(R.string.group_conversation)+ " "+ timeStamp;
				holder.messageHeaderLayout.setVisibility(View.VISIBLE);
				holder.messageHeaderText.setText(timeStamp);
				holder.messageHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder.messageHeaderLayout.setVisibility(View.GONE);
			}
			// Hide the message info layout
			holder.messageInfoLayout.setVisibility(View.GONE);
			// Setup the group info layout
			holder.groupInfoText.setText(buildEventText(details));
			holder.groupInfoImageView.setImageDrawable(getStatusIcon(details.getMessageType()));
			if (preferences.isShowTimestamp()) {
				holder.groupInfoTime.setText(formatShortTimestamp(details, true));
				holder.groupInfoTime.setVisibility(View.VISIBLE);
			} else {
				holder.groupInfoTime.setVisibility(View.GONE);
			}
		} else if (messageType == MessageType.ErrorMessageNotSent) {
			// Show the group info view
			holder.groupInfoLayout.setVisibility(View.VISIBLE);
			// Hide the message info layout
			holder.messageInfoLayout.setVisibility(View.GONE);
			// Setup the group info layout
			holder.groupInfoText.setText(context.getResources().getString(R.string.errorNotSentMessage) + details.getText());
			holder.groupInfoImageView.setImageDrawable(getStatusIcon(details.getMessageType()));
		} else if ((messageType == MessageType.Error) || (messageType == MessageType.ErrorUndeliverable)) {
			// Show the group info view
			holder.groupInfoLayout.setVisibility(View.VISIBLE);
			// Hide the message info layout
			holder.messageInfoLayout.setVisibility(View.GONE);
			// Setup the group info layout
			String messageText= details.getText();
			if (!TextUtils.isEmpty(messageText)) {
				holder.groupInfoText.setText(messageText);
			} else {
				holder.groupInfoText.setText("");
			}
			holder.groupInfoImageView.setImageDrawable(getStatusIcon(details.getMessageType()));
		}else {
			bindItem(view, holder, context, cursor, details, viewPosition);
		}
	}

	/**
	 * Simple pojo class for caching views (speeds up list performance)
	 */
	class ViewHolder {
		RelativeLayout groupInfoLayout;
		LinearLayout messageHeaderLayout;
		TextView messageHeaderText;
		LinearLayout messageInfoLayout;
		EditText messageText;
		TextView groupInfoText;
		ImageView groupInfoImageView;
		TextView groupInfoTime;
		TextView messageFrom;
		LinearLayout timestampLayout;
	}

	/**
	 * Set the conversation to get the first message in the list
	 * @param conversationId The id of the conversation
	 */
	public void setConversation(int conversationId) {
		// Get the current logged in user
		currentUserId= MessengerDatabase.getInstance(context).getActiveContactId();
		// Get the first messageId for the conversationId
		List<Integer> messageIds= MessengerDatabase.getInstance(context).getMessageIds(conversationId);
		// currentUserId stays 0 until this runs, and bindItem compares sender ids against it to
		// decide which messages are outgoing. -1 marks a conversation with no messages.
		if (messageIds.size() > 0) {
			firstMessageId= messageIds.get(0);
		} else {
			firstMessageId= -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	/**
	 * This must stay in step with the branches in bindView and with getViewTypeCount. The list
	 * only reuses a view for a row of the same type, so a type bound by a different branch would
	 * get a view set up for another one. Null and every unlisted type fall to 3, which goes
	 * through bindItem.
	 */
	@Override
	public int getItemViewType(int position) {
		Message msg = getMessage(position);
		int nReturnVal = 3;
		MessageType type = msg.getMessageType();

		if ((type == MessageType.InviteEvent) || (type == MessageType.JoinEvent) || (type == MessageType.LeaveEvent))
			nReturnVal = 0;
		else if (type == MessageType.ErrorMessageNotSent)
			nReturnVal = 1;
		else if ((type == MessageType.Error) || (type == MessageType.ErrorUndeliverable))
			nReturnVal = 2;

		return nReturnVal;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, here 0 to 3.
		return 4;
	}
}
