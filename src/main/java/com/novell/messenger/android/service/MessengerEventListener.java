/*
 * Turns messenger session callbacks into database updates, local broadcasts and status-bar
 * notifications for the Android service. Message-bearing events (normal, auto-reply, broadcast,
 * system broadcast, notification, undeliverable) all go through processMessage, which posts a task
 * to the service; that task stores the sender and calls handleMessage. handleMessage writes the
 * message, then broadcasts MESSAGE_RECEIVED when the service is in the foreground or posts a
 * notification when it is not. Conference invite, join, leave, reject and close events update
 * participants and conversations, and they defer contact lookup to a posted task when the contact
 * is not yet in the database. Most callbacks synchronize on lock and skip their work once
 * release() has set the shared fields to null.
 */
package com.novell.messenger.android.service;

import java.util.List;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.novell.messenger.Account;
import com.novell.messenger.Alert;
import com.novell.messenger.Conference;
import com.novell.messenger.ConferenceMember;
import com.novell.messenger.ConferenceStatus;
import com.novell.messenger.Contact;
import com.novell.messenger.Message;
import com.novell.messenger.MessengerListener;
import com.novell.messenger.MessengerSession;
import com.novell.messenger.ProtocolException;
import com.novell.messenger.android.MessengerMain;
import com.novell.messenger.android.NotificationSounds;
import com.novell.messenger.android.R;
import com.novell.messenger.android.ResultCallback;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.ConversationType;
import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.database.MessengerDatabase;

public class MessengerEventListener implements MessengerListener {

	private static final String logTag = MessengerEventListener.class.getName();
	/**
	 * Guards the fields below, so release() cannot clear them while a callback that holds the lock
	 * is using them.
	 */
	private final Object lock = new Object();

	/**
	 * This field and the four below are set to null by release(); callbacks test service for null
	 * to detect that.
	 */
	private NMService service;
	private MessengerDatabase database;
	private LocalBroadcastManager broadcaster;
	private Resources resources;
	private NotificationManagerCompat notificationManager;

	/**
	 * Gets the shared database, broadcast manager and notification manager once, from the
	 * service's application context, and keeps them until release().
	 */
	public MessengerEventListener(NMService service) {
		this.service = service;
		database = MessengerDatabase.getInstance(service
				.getApplicationContext());
		broadcaster = LocalBroadcastManager.getInstance(service
				.getApplicationContext());

		resources = service.getResources();
		notificationManager = NotificationManagerCompat.from(service
				.getApplicationContext());
	}

	/**
	 * The work runs later on the service's task queue, not on the calling thread, and 0 is
	 * returned at once. The result therefore says nothing about whether the message was stored.
	 */
	private int processMessage(final Contact sender, final Message message,
			final Conference conference, final MessageType messageType) {

		service.postTask(new Runnable() {
			@Override
			public void run() {

				// Broadcasts and notifications have no conference, so they reach handleMessage
				// with an empty guid and no conference registration.
				String guid = "";
				if (conference != null) {
					guid = NMService.normalizeId(conference.getId());
				}
				if (conference != null) {
					service.registerConference(guid, conference);
				}

				Contact otherParticipant = null;
				// The other participant is looked up only for a two-person conference with nobody
				// pending and a message sent by the current user. Example: participants are the
				// user and B, with 0 pending, and the user sends. B is found and passed to
				// handleMessage as invitationSender, so storeMessage gets B's DN and false for its
				// boolean.
				if (conference != null && conference.getParticipantCount() == 2 &&
						conference.getPendingCount() == 0 &&
						service.isCurrentUser(sender.getDn())) {
					otherParticipant = findOtherParticipant(service.getSession().getUserDn(), conference);
				}

				ensureContactStored(sender);
				if (otherParticipant != null) {
					ensureContactStored(otherParticipant);
				}

				handleMessage(guid, sender, otherParticipant, message, messageType);
			}
		});
		return 0;
	}

	/**
	 * Returns the first participant whose DN differs from userDn, ignoring case, or null if every
	 * participant matches. The reset to null at the end of each pass stops a matching last
	 * participant from being returned.
	 */
	private Contact findOtherParticipant(String userDn, Conference conversation) {
		Contact otherParticipant = null;

		for (int i = 0; i < conversation.getParticipantCount(); i++) {
			otherParticipant = conversation.getParticipant(i);
			if (!otherParticipant.getDn().equalsIgnoreCase(userDn)) {
				break;
			}
			otherParticipant = null;
		}
		return otherParticipant;
	}

	/**
	 * Does anything only when findContactIdByDn reports -1. It then fetches the full contact from
	 * the session and saves it; with no session nothing is stored. A ProtocolException is printed
	 * and swallowed, so the caller still goes on to handle the message.
	 */
	private void ensureContactStored(Contact contact) {
		int contactId = database.findContactIdByDn(contact.getDn());
		if (contactId == -1) {
			try {
				MessengerSession session = service.getSession();

				if (session != null) {
					contact = session.getContact(contact.getDn());

					contactId = database.saveContact(contact.getDn(),
							service.getContactDisplayName(contact),
							contact.getPresence(), contact.getStatusText());

					// saveContact reports failure as -1, and that failure is only logged.
					if (contactId == -1) {
						Log.e("NMService",
								"onMessage(): Failed to insert contact.");
					}
				}
			} catch (ProtocolException pe) {
				pe.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when the contact id resolves to a stored contact and the guid maps to a
	 * conversation id above 0. It adds the contact as a participant, stores an empty InviteEvent
	 * message and, in the foreground, sends OTHER_INVITED followed by MESSAGE_RECEIVED.
	 */
	private void handleInviteNotify(final String guid,
			final int contactId) {

		 Log.d("MessengerEventListener", "handleInviteNotifyNotify called");
		final com.novell.messenger.android.database.Contact contact = database
				.getContactById(contactId);

		if (contact != null) {
			int conversationId = database
					.findConversationIdByGuid(guid);
			if (conversationId > 0) {
				database.addParticipant(conversationId, contactId, false, true);
				long timestamp = System.currentTimeMillis();

				// Add an invited event item.

				com.novell.messenger.android.database.Message message = new com.novell.messenger.android.database.Message(conversationId, contactId,
						"", timestamp, MessageType.InviteEvent);
				// The returned id is needed for the messageId extra of the MESSAGE_RECEIVED
				// broadcast below.
				long newMessageId = database.saveMessage(message, false,
						MessageType.InviteEvent);

				if (service.isForeground()) {
					// Send an "Other Invited" broadcast intent
					// (only needed if you are foreground)
					Intent intent = new Intent(
							"com.novell.messenger.android.OTHER_INVITED");
					intent.putExtra("guid", guid);
					intent.putExtra("userDn", contact.getDistinguishedName());
					intent.putExtra("conversationId", conversationId);
					 Log.d("MessengerEventListener",
					 "inviteNotify received conversationId: " +
					 conversationId);
					broadcaster.sendBroadcast(intent);
				}
				// Sends the invite event as an ordinary MESSAGE_RECEIVED with empty text, so
				// receivers can list it among messages; the type extra is the enum ordinal.
				if (service.isForeground()) {

					// Send a message received broadcast intent
					// (only needed if you are foreground)
					Intent intent = new Intent(
							"com.novell.messenger.android.MESSAGE_RECEIVED");

					// Store off info about the message
					intent.putExtra("conversationId",
							conversationId);
					intent.putExtra("messageId",
							newMessageId);
					intent.putExtra("messageText", "");
					intent.putExtra("timeStamp",
							timestamp);
					intent.putExtra("fromId",
							contactId);
					intent.putExtra("type",
							MessageType.InviteEvent.ordinal());

					 Log.d("MessengerEventListener",
					 "Message received conversationId: " + conversationId
					 + " TYPE: INVITE");
					broadcaster.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Builds an intent from the action plus every entry of the bundle and sends it through the
	 * local broadcast manager.
	 */
	private void broadcastWithExtras(String action, Bundle extras) {
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * Central message handling code
	 */
	private void handleMessage(String guid, Contact sender,
			Contact invitationSender, Message message,
			MessageType messageType) {

		// Because this runs inside processMessage's posted task, the exception is thrown on the
		// service's task thread, not back to the session callback.
		if (sender == null || message == null) {
			throw new IllegalArgumentException(
					"Must have a sender and message.");
		}

		// After logging, storeMessage saves the message under the guid. The boolean it receives is
		// true only when no other participant was passed in, and the returned record supplies the
		// database ids used below.
		Log.d(logTag, "HandleMessage with guid: " + guid + " Message: "
				+ message.getText() + " Type: " + messageType.toString());
		// put the message in the database

		com.novell.messenger.android.database.Message rxMessage = database.storeMessage(guid,
				message.getSenderDn(), (invitationSender == null) ? null
						: invitationSender.getDn(), message.getText(), message
						.getDate().getTime(), invitationSender == null,
				messageType);

		// Chooses broadcast-style sounds for Broadcast and SystemBroadcast types and for any
		// conversation whose visible flag in the database equals 1.
		boolean oneToMany = isBroadcastMessage(rxMessage);

		// In the foreground the UI gets a broadcast keyed by database ids; in the background a
		// status-bar notification is posted instead.
		if (service.isForeground()) {
			// Send a message received broadcast intent
			// (only needed if you are foreground)

			// Simple content
			Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");

			// Store off info about the message
			intent.putExtra("conversationId",
					rxMessage.getConversationId());
			intent.putExtra("messageId",
					rxMessage.getMessageId());
			intent.putExtra("messageText",
					rxMessage.getText());
			intent.putExtra("timeStamp",
					rxMessage.getTimestamp());
			intent.putExtra("fromId",
					rxMessage.getFromId());

			// messageType information
			intent.putExtra("type",
					rxMessage.getMessageType().ordinal());

			broadcaster.sendBroadcast(intent);

			// Make a noise if the message was from someone else
			if (!service.isCurrentUser(sender.getDn())) {
				NotificationSounds.playMessage(
						service.getSessionState(), oneToMany, messageType);
			}
		} else {
			// Otherwise, if you are not foreground, display a notification
			// instead
			if (!service.isCurrentUser(sender.getDn())) {
				// Create an explicit intent for an Activity in your app
				Intent intent = new Intent(service, MessengerMain.class)
						.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP) // Clear
																			// the
																			// activity
																			// stack
																			// along
																			// the
																			// way
						.setAction("com.novell.messenger.android.MESSAGE_RECEIVED")
						.putExtra("conversationId",
								rxMessage.getConversationId())
						.putExtra("userDn",
								sender.getDn());

				// The conversation id is the request code, so each conversation gets its own
				// PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of that conversation's
				// intent instead of mixing conversations.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						service, rxMessage.getConversationId(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				String senderName = service.getContactDisplayName(sender);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						service)
						.setSmallIcon(R.drawable.ic_statusbar)
						.setTicker(senderName + ": " + message.getText())
						.setAutoCancel(true)
						.setContentTitle(
								service.getContactDisplayName(sender))
						.setContentText(message.getText())
						.setContentIntent(resultPendingIntent)
						.setDefaults(Notification.DEFAULT_LIGHTS);

				// The sound is attached only when NotificationSounds.shouldPlay agrees for this
				// session state, fan-out and type; vibration is decided separately.
				if (NotificationSounds.shouldPlay(
						service.getSessionState(), oneToMany, messageType)) {
					builder.setSound(NotificationSounds.uriFor(messageType,
							oneToMany));
				}
				if (NotificationSounds.shouldVibrate()) {
					builder.setVibrate(NotificationSounds.vibratePattern());
				}
				Notification notification = builder.build();

				// Two-way conversations are tagged with the sender's DN and the others with the
				// guid, always with id 0. A newer message from the same sender or conference
				// therefore replaces the earlier notification instead of stacking.
				if (rxMessage.getConversationType() == ConversationType.ConversationTypeTwoWay) {
					notificationManager.notify(message.getSenderDn(), 0,
							notification);
				} else {
					notificationManager.notify(guid, 0, notification);
				}
			}
		}
	}

	/**
	 * In the foreground, DISCONNECTED is always broadcast with the bumped flag. In the background,
	 * only a bump produces a notification, so a plain disconnect there shows nothing to the user.
	 */
	private void notifyDisconnected(boolean bumped) {
		if (service.isForeground()) {
			Bundle extras = new Bundle();
			extras.putBoolean("bumped", bumped);
			broadcastWithExtras("com.novell.messenger.android.DISCONNECTED",
					extras);
		} else {
			if (bumped) {
				// Create an explicit intent for an Activity in your app
				Intent intent = new Intent(service, MessengerMain.class)
						.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP) // Clear
																			// the
																			// activity
																			// stack
																			// along
																			// the
																			// way
						.setAction(
								"com.novell.messenger.android.DISCONNECTED")
						.putExtra("bumped", true);

				// Request code 0 together with FLAG_UPDATE_CURRENT keeps a single pending intent
				// for every bump notification.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification notification = new NotificationCompat.Builder(
						service)
						.setSmallIcon(R.drawable.ic_statusbar)
						.setTicker(
								resources
										.getString(R.string.bumped))
						.setAutoCancel(true)
						.setSound(
								NotificationSounds.uriFor(
										MessageType.Normal, false))
						.setVibrate(NotificationSounds.vibratePattern())
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setContentTitle(
								resources
										.getString(R.string.disconnected))
						.setContentText(
								resources
										.getString(R.string.bumped))
						.setContentIntent(resultPendingIntent).build();

				// The fixed id 2 makes repeated bumps replace one notification.
				notificationManager.notify(2, notification);
			}
		}
	}

	private boolean isBroadcastMessage(com.novell.messenger.android.database.Message message) {
		return (message.getMessageType() == MessageType.Broadcast
				|| message.getMessageType() == MessageType.SystemBroadcast || database
					.getVisibleFlag(message.getConversationId()) == 1);

	}

	/**
	 * Does nothing unless the contact is stored and the guid maps to a conversation id above 0.
	 * Group conversations get a LeaveEvent message and are closed, converted to two-way or left
	 * open, depending on the counts afterward. Two-way conversations are always closed and
	 * emptied.
	 */
	private void handleLeft(final String guid,
			int contactId) {
		Log.d("MessengerEventListener", "handle left called with guid: " + guid
				+ " contactid: " + contactId);
		final com.novell.messenger.android.database.Contact contact = database
				.getContactById(contactId);

		if (contact != null) {
			int conversationId = database.findConversationIdByGuid(guid);
			int newConversationId = -1;

			if (conversationId > 0) {
				int partCount = database.countParticipants(conversationId);
				int pendingCount = database.countPending(conversationId);

				Log.d("MessengerEventListener", "handle left called with guid: " + guid
						+ " contactid: " + contactId+ " partCount: " +partCount+ " pendingCount: "+ pendingCount);

				// The leaver is removed in this first step only while at least 2 participants or
				// some pending invitees exist, so a lone remaining participant is left for the
				// clearing loops below.
				if (partCount >= 2 || pendingCount > 0) {
					database.removeParticipant(conversationId, contactId, false,
							false);
				}

				long messageId = -1;
				long timestamp = System.currentTimeMillis();

				Conversation oldConversation = database.getConversation(conversationId);
				// The stored type is compared with the ordinal of ConversationTypeGroup; a
				// conversation that cannot be loaded is treated as two-way.
				boolean group = (oldConversation != null) ?
						oldConversation.getType() == ConversationType.ConversationTypeGroup.ordinal() : false;
				if (group) {
					// only add an Left message if the conversation is a group conversation
					com.novell.messenger.android.database.Message message = new com.novell.messenger.android.database.Message(conversationId, contactId,
							"", timestamp, MessageType.LeaveEvent);
					messageId = database.saveMessage(message,false, MessageType.LeaveEvent);

					// The counts are taken again after the removal, because the branch below
					// depends on them. Example: in a group of 3 another member leaves, leaving 2
					// participants and 0 pending, so the conversation is converted to two-way.
					partCount = database.countParticipants(conversationId);
					pendingCount = database.countPending(conversationId);

					Log.d("MessengerEventListener", "handle left called with guid: " + guid
							+ " contactid: " + contactId+ " partCount: " +partCount+ " pendingCount: "+ pendingCount);


					int activeUserContactId = database.getActiveContactId();

					// When the leaver is the user's own contact, the conversation is closed and
					// hidden, and every participant is removed.
					if (contactId == activeUserContactId) {
						// ourselves
						Log.d(logTag, "onLeft marking old conversation closed");
						database.closeConversation(conversationId);
						database.hideConversation(conversationId);

						List<Integer> contacts = database
								.listParticipants(conversationId);
						for (Integer id : contacts) {
							database.removeParticipant(conversationId, id);
						}
					} else if (partCount == 2 && pendingCount == 0) {
						Log.d(logTag, "onLeft converting current conversation to a two from a group");
						int otherParticipantId = database
								.findOtherParticipantId(conversationId);

						// create a new 2-way conversation
						newConversationId = database.createConversation(
								conversationId, guid, activeUserContactId,
								otherParticipantId);
						// The other participant is removed from the new conversation and added
						// back with the flags true and false.
						database.removeParticipant(newConversationId,
								otherParticipantId);
						database.addParticipant(newConversationId,
								otherParticipantId, true, false);
					} else if (partCount < 2 && pendingCount == 0) {
						Log.d(logTag, "onLeft marking old conversation closed");
						database.closeConversation(conversationId);

						List<Integer> contacts = database
								.listParticipants(conversationId);

						// clear all the contacts the user knows
						for (Integer id : contacts) {
							database.removeParticipant(conversationId, id);
						}
					}
				}
				else {
					// this is a 2-way conversation - mark it closed
					Log.d(logTag, "onLeft marking old conversation closed");
					database.closeConversation(conversationId);

					List<Integer> contacts = database
							.listParticipants(conversationId);

					// clear all the contacts the user knows
					for (Integer id : contacts) {
						database.removeParticipant(conversationId, id);
					}

					// check to see if the user is currently on this
					// two-way conversation and save it off
					String sId = database
							.getSetting("currentConversationId");
					// The setting is stored as a string. When it names this closed conversation,
					// it is pointed at the conversation found for the leaver's DN, and that id is
					// also reported as newConversationId in the LEFT broadcast.
					if (!TextUtils.isEmpty(sId)
							&& conversationId == Integer.parseInt(sId)) {
						newConversationId = database
								.getConversationId(contact
										.getDistinguishedName());
						database.setSetting(
								"currentConversationId",
								String.valueOf(newConversationId));
					}
				}

				// if the user is in the foreground
				// this gives them the opportunity to respond directly
				if (service.isForeground() && messageId != -1) {
					// Send a message received broadcast intent
					Intent intent = new Intent(
							"com.novell.messenger.android.MESSAGE_RECEIVED");

					// Store off info about the message
					intent.putExtra("conversationId",
							conversationId);
					intent.putExtra("messageId",
							messageId);
					intent.putExtra("messageText", "");
					intent.putExtra("timeStamp",
							timestamp);
					intent.putExtra("fromId",
							contactId);
					intent.putExtra("type",
							MessageType.LeaveEvent.ordinal());

					broadcaster.sendBroadcast(intent);
				}
				// MESSAGE_RECEIVED above goes out only when a LeaveEvent was saved, which happens
				// only in the group branch. LEFT goes out for every handled leave in the
				// foreground, with newConversationId still -1 unless a conversion or a repoint
				// happened.
				if (service.isForeground()) {

					// Send an "Other left" broadcast intent
					// (only needed if you are foreground)
					Intent intent = new Intent(
							"com.novell.messenger.android.LEFT");
					intent.putExtra("conversationId",
							conversationId);
					intent.putExtra("newConversationId",
							newConversationId);
					intent.putExtra("guid", guid);
					intent.putExtra("timeStamp", timestamp);
					intent.putExtra("userDn",
							contact.getDistinguishedName());

					broadcaster.sendBroadcast(intent);
				}
			}
		}
	}

	/*
	 * MessengerListener event handlers
	 */
	@Override
	public int onDisconnect() {
		// Tells the service to handle a disconnect that was not a bump, then reports it through
		// notifyDisconnected.
		synchronized (lock) {
			if (service != null) {
				// Close the connection.
				service.handleDisconnect(false);
				notifyDisconnected(false /* bumped */);
			}
		}
		return 0;
	}

	@Override
	public int onProgress(int percentComplete) {
		// Progress is passed through to sendSettingChange unchanged.
		synchronized (lock) {
			if (service != null)
				service.sendSettingChange(percentComplete);
		}
		return 0;
	}

	@Override
	public int onSessionUpdate(Account account) {
		// Only takes the lock; session updates change no state here.
		synchronized (lock) {
		}
		return 0;
	}

	@Override
	public int onStatusChange(Contact contact, int mode, String status) {
		synchronized (lock) {
			if (service != null) {
				// The database gets an empty string for a null status, but the cached contact
				// below receives status unchanged, which may be null.
				database.updateContactStatus(contact.getDn(), mode,
						(status != null) ? status : "");

				final long id;
				// For other users, the service's cached contact is updated in place and its id is
				// broadcast. If it is not cached, the method returns early without a broadcast,
				// even though the database was already updated.
				if (!service.isCurrentUser(contact.getDn())) {
					com.novell.messenger.android.database.Contact changed = service
							.getCachedContact(contact.getDn());

					if (changed == null) {
						Log.e(logTag,
								"onStatusChange: Contact not found in the service cache: "
										+ contact.getDn());
						return 0;
					}

					id = changed.getId();

					changed.setPresence(mode);
					changed.setStatusText(status);
				} else {
					id = database.findContactIdByDn(this.service.getSession().getUserDn());
				}

				// Notify anyone in the UI thread that might care.
				Intent statusChange = new Intent(
						"com.novell.messenger.android.STATUS_CHANGED");
				// The id is a long extra, so receivers have to read it as a long.
				statusChange.putExtra("contactId", id);
				broadcaster.sendBroadcast(statusChange);
			}
		}
		return 0;
	}

	@Override
	public int onMessageAck(Contact contact, Conference conversation, int seq,
			Message message) {
		// This acknowledgement handler and the conference event, member change, detail and error
		// handlers below only take the lock and return 0.
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onConferenceAck(Contact contact, Conference conversation,
			ConferenceStatus status) {
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onConferenceEvent(Contact contact, Conference conversation,
			ConferenceMember member, String eventCode, String source) {
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onConferenceMemberChange(Contact contact,
			Conference conversation, ConferenceMember member, Contact client) {
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onConferenceDetail(Contact contact, Conference conversation,
			Contact eventContact, int reason) {
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onConferenceError(Contact contact, Conference conversation,
			String error) {
		synchronized (lock) {
			if (service == null) {
			}
		}
		return 0;
	}

	@Override
	public int onBroadcast(Contact sender, Message message) {
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}

			// Broadcasts have no conference, so they are stored under an empty guid.
			return processMessage(sender, message, null /* conversation */,
					MessageType.Broadcast);
		}
	}

	@Override
	public int onAutoReply(Contact sender, Message reply, Conference conversation) {
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}
			return processMessage(sender, reply, conversation,
					MessageType.AutoReply);
		}
	}

	@Override
	public int onNotification(Contact sender, Alert toastMessage) {
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}
			// The alert's text is wrapped in a new Message with no conference and the alert's
			// sender, so it is stored and notified like any other message.
			String message = toastMessage.getText();
			return processMessage(sender, new Message(service.getSession(),
					null, sender, message), null /* conversation */,
					MessageType.Notification);
		}
	}

	@Override
	public void onConferenceInviteNotify(final Contact contact,
			Conference conference) {
		// For now, do not add closed conferences
		if (conference.isClosed()) {
			return;
		}

		Log.d("MessengerEventListener", "onConferenceInviteNotify called");
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return;
			}

			final String guid = NMService.normalizeId(conference.getId());

			// The conference is registered and loaded only the first time its normalized guid is
			// seen.
			if (service.getConference(guid) == null) {
				service.registerConference(guid, conference);
				// load the conference
				service.loadConference(conference);
			}
			// Ensure the contact has been stored.
			int contactId = database.findContactIdByDn(contact.getDn());

			// For an unknown contact, the lookup and handleInviteNotify run later in a posted
			// task. For a known contact, handleInviteNotify runs now, under the lock. If saving
			// fails, -1 is passed on, and handleInviteNotify then finds no contact and does
			// nothing.
			if (contactId == -1) {
				service.postTask(new Runnable() {
					@Override
					public void run() {
						try {
							MessengerSession session = service.getSession();

							if (session != null) {
								Contact theContact = session.getContact(contact
										.getDn());

								int newContactId = database.saveContact(
										theContact.getDn(), service
												.getContactDisplayName(theContact),
										theContact.getPresence(), theContact
												.getStatusText());

								if (newContactId == -1) {
									Log.e("NMService",
											"onMessage(): Failed to insert contact.");
								}
								handleInviteNotify(guid,newContactId);
							}
						} catch (ProtocolException pe) {
							pe.printStackTrace();
						}
					}
				});
			}
			else {
				handleInviteNotify(guid, contactId);
			}
		}

	}

	@Override
	public int onBumped() {
		synchronized (lock) {
			if (service != null) {
				// Unlike onDisconnect, this only marks the service disconnected before posting the
				// bumped notice.
				service.markDisconnected();
				notifyDisconnected(true /* bumped */);
			}
		}
		return 0;
	}

	@Override
	public int onConferenceJoin2(final Contact contact,
			final Conference conference) {

		// This callback neither takes the lock nor checks service for null before using it.
		if (conference.isClosed()) {
			return 0;
		}

		Log.d("NMService", "onConferenceJoin() is called: ");
		final String guid = NMService.normalizeId(conference.getId());

		// Another member joining is recorded through handleJoin. Our own join registers the
		// conference and joins the conversation. JOINED is broadcast only after the join succeeds.
		if (!service.isCurrentUser(contact.getDn())) {

			int contactId = database.findContactIdByDn(contact.getDn());

			if (contactId == -1) {
				service.postTask(new Runnable() {
					@Override
					public void run() {
						try {
							MessengerSession session = service.getSession();

							if (session != null) {
								Contact theContact = session.getContact(contact
										.getDn());

								int newContactId = database.saveContact(
										theContact.getDn(), service
												.getContactDisplayName(theContact),
										theContact.getPresence(), theContact
												.getStatusText());

								Log.d("NMService",
										"onConferenceJoin(): contact: "
												+ newContactId);

								if (newContactId == -1) {
									Log.e("NMService",
											"onConferenceJoin: Failed to insert contact.");
								}
								// -1 is passed on when the contact could not be saved.
								service.handleJoin(guid, newContactId);
							}
						} catch (ProtocolException pe) {
							pe.printStackTrace();
						}
					}
				});
			}
			else {
				Log.d("NMService", "onConferenceJoin() else: contact: " + contactId);

				service.handleJoin(guid, contactId);
			}


		} else {

			service.registerConference(guid, conference);
			// The join completes asynchronously; JOINED carries the conversation id only from the
			// success callback, and an error is only logged.
			service.joinConversation(guid,
					new ResultCallback<Conversation>(null) {

						@Override
						public void onError(int err, Throwable e) {
							Log.e(logTag, "Error joining conference for self");
						}

						@Override
						public void onSuccess(Conversation result) {
							Intent joinedIntent = new Intent(
									"com.novell.messenger.android.JOINED");
							joinedIntent.putExtra("guid",
									guid);
							joinedIntent.putExtra(
									"conversationId",
									result.getId());
							broadcaster.sendBroadcast(joinedIntent);
						}

					});
			// Removes any notification posted under this guid with id 1.
			notificationManager.cancel(guid, 1);

		}
		return 0;

	}

	@Override
	public int onSystemBroadcast(Contact sender, Message message) {
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}

			return processMessage(sender, message, null /* conversation */,
					MessageType.SystemBroadcast);
		}
	}

	@Override
	public void onConferenceInvite(final Contact contact, final Message invitation,
			Conference conference) {
		// For now, ignore closed conferences
		if (conference.isClosed()) {
			return;
		}

		Log.d("MessengerEventListener", "onConferenceInvite called");
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return;
			}

			final String guid = NMService.normalizeId(conference.getId());

			// Unlike onConferenceInviteNotify, this registers the conference every time, even if
			// it is already known.
			service.registerConference(guid, conference);

			int contactId = database.findContactIdByDn(contact.getDn());

			if (contactId == -1) {
				service.postTask(new Runnable() {
					@Override
					public void run() {
						try {
							MessengerSession session = service.getSession();

							if (session != null) {
								Contact theContact = session.getContact(contact.getDn());

								int newContactId = database.saveContact(theContact.getDn(), service.getContactDisplayName(theContact),
										theContact.getPresence(), theContact.getStatusText());

								if (newContactId == -1) {
									Log.e("NMService", "onMessage(): Failed to insert contact.");
								}
								// Third argument is always -1 from this listener.
								service.handleInvite(guid, newContactId, -1);
							}
						} catch (ProtocolException pe) {
							pe.printStackTrace();
						}
					}
				});
			}
			else {
				service.handleInvite(guid, contactId, -1);
			}
		}
	}

	@Override
	public int onMessage2(Contact sender, Message message, Conference conversation) {
		// Closed conversations are dropped before the lock is taken.
		if (conversation.isClosed()) {
			return 0;
		}

		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}
			return processMessage(sender, message, conversation,
					MessageType.Normal);
		}

	}

	/**
	 * After this runs, callbacks that check service return 0 without touching the other fields.
	 */
	public void release() {
		synchronized (lock) {
			service = null;
			database = null;
			broadcaster = null;
			resources = null;
			notificationManager = null;
		}
	}

	@Override
	public int onConferenceLeave(Contact contact, Conference conference) {
		if (conference.isClosed()) {
			return 0;
		}

		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}

			Log.d(logTag, "++++ User left group conversation: "
					+ contact.getDn());
			String guid = NMService.normalizeId(conference.getId());

			long timestamp = System.currentTimeMillis();
			Log.d("service", "conference left " + guid);

			// handleLeft runs only for contacts already stored, since it needs a database id.
			int contactId = database.findContactIdByDn(contact.getDn());
			if (contactId != -1) {
				handleLeft(guid, contactId);
			}

			// Unregister the conference from the service now that we've left
			// it.
			if ((conference.getParticipantCount() == 1 && conference.getPendingCount() == 0)
					|| (contactId == database.getActiveContactId())) {
				service.unregisterConference(guid);
			}

			// This LEFT carries only guid, timestamp and DN. When handleLeft has already broadcast
			// in the foreground, receivers get both intents.
			if (service.isForeground()) {
				// Send an "Other Left" broadcast intent
				Intent intent = new Intent("com.novell.messenger.android.LEFT");

				// NOTE: keep this the guid
				intent.putExtra("guid", guid);
				intent.putExtra("timeStamp", timestamp);
				intent.putExtra("userDn", contact.getDn());
				broadcaster.sendBroadcast(intent);
			}

			notificationManager.cancel(guid, 1);
		}
		return 0;

	}

	@Override
	public int onConferenceReject(final Contact contact, final Conference conference) {
		if (conference.isClosed()) {
			return 0;
		}

		Log.d(logTag, "onConferenceReject called");
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}

			int contactId = database.findContactIdByDn(contact.getDn());
			final String guid = NMService.normalizeId(conference.getId());

			if (contactId != -1) {
				int conversationId = database.findConversationIdByGuid(guid);
				 // The removal is skipped when no conversation matches, but REJECTED is still
				 // sent, carrying that conversationId value.
				 if (conversationId > -1) {
					// Remove the participant from the group conversation
					 database.removeParticipant(conversationId, contactId);
					 Log.d(logTag, "onConferenceReject: " + "Contactid: " + contactId
					 	+ " ConversationId: " + conversationId + " participant was removed");
				}
				// if the user is in the foreground
				// this gives them the opportunity to respond directly
				if (service.isForeground()) {
					// Send a "Rejected" broadcast intent
					Intent intent = new Intent(
							"com.novell.messenger.android.REJECTED");

					// Store off info about the rejection
					intent.putExtra("conversationId",
							conversationId);
					intent.putExtra("userDn", contact.getDn());
					intent.putExtra("guid",guid);
					intent.putExtra("timeStamp", System.currentTimeMillis());
					broadcaster.sendBroadcast(intent);
				}
				notificationManager.cancel(guid, 1);
			}
		}

		return 0;
	}

	@Override
	public int onConferenceClosed(final Contact contact, Conference conference) {
		// A null conference or one already closed is ignored.
		if (conference == null || conference.isClosed()) {
			return 0;
		}

		Log.d(logTag, "onConferenceClosed called");
		synchronized (lock) {
			// If we've been disconnected the service may be null.
			if (service == null) {
				return 0;
			}

			final String guid = NMService.normalizeId(conference.getId());

			int conversationId = database.findConversationIdByGuid(guid);
			if (conversationId > -1) {
				// The conversation is marked closed and every stored participant is removed.
				database.closeConversation(conversationId);
				List<Integer> userIds = database
						.listParticipants(conversationId);

				// clear all the contacts the user knows
				for (Integer id : userIds) {
					database.removeParticipant(conversationId, id);
				}
			}

			// The CLOSED action has no package prefix and is sent whether or not the service is in
			// the foreground.
			Intent intent = new Intent("CLOSED");
			intent.putExtra("guid", guid);
			broadcaster.sendBroadcast(intent);

			notificationManager.cancel(guid, 1);
			// Unregistration uses the raw conference id, not the normalized guid used for the
			// other calls here.
			service.unregisterConference(conference.getId());
		}
		return 0;
	}

	@Override
	public int onTypingStarted(Contact contact, Conference conference) {
		synchronized (lock) {
			if (service != null) {
				String guid = NMService.normalizeId(conference.getId());
				int conversationId = database.findConversationIdByGuid(guid);

				// The typing state is set to 1 for whatever id the lookup returns; a missing
				// conversation is not checked for.
				database.setTypingState(conversationId, 1, true);
				Log.d("NMService", "User started typing: " + conversationId);
			}
			return 0;
		}
	}

	@Override
	public int onTypingStopped(final Contact contact, final Conference conference) {
		synchronized (lock) {
			if (service != null) {
				// Clearing the typing state is delayed by 500 ms, so the indicator stays on for
				// half a second after the stop event.
				service.postTaskDelayed(new Runnable() {
					@Override
					public void run() {
						String guid = NMService.normalizeId(conference.getId());
						int conversationId = database.findConversationIdByGuid(guid);

						database.setTypingState(conversationId, 0, true);
						Log.d("NMService", "User stopped typing: " + conversationId);
					}
				}, 500 /* millis */);
			}
			return 0;
		}
	}

	@Override
	public int onUndeliverable(final Contact contact, final Conference conversation) {
		synchronized (lock) {
			if (service != null) {
				Log.e("NMService", "Undeliverable received for " + contact.getDn());
				service.postTask(new Runnable() {
					public void run() {
						// A synthetic message with the contact as sender goes through
						// processMessage as ErrorUndeliverable. It is therefore stored, broadcast
						// or notified like an incoming message, after a second hop through the
						// service's task queue.
						String undeliverableText = "Your message could not be delivered to " + service.getContactDisplayName(contact);
						Message undeliverable = new Message(service.getSession(), conversation, contact, undeliverableText);
						processMessage(contact, undeliverable, conversation, MessageType.ErrorUndeliverable);
					}
				});
			}
			return 0;
		}
	}
}
