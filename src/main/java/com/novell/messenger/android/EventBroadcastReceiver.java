/*
 * Turns broadcast actions into updates of the activity it was created for. onReceive compares the
 * action string and calls one handler. Every handler first fetches the activity from a weak
 * reference and does nothing if it is gone. The handlers look up the contact list or conversation
 * window fragment by id and ask it to reload or refresh a conversation, or dismiss the invitation
 * dialog tagged with "INVITE_DIALOG_FRAG_" plus the invitation guid. Several handlers act only
 * when the activity is a MessengerMain or a LoginActivity.
 */
package com.novell.messenger.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.novell.messenger.MessengerException;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.util.AvatarHelper;
import com.novell.messenger.android.preferences.AppPreferences;

import java.lang.ref.WeakReference;

public class EventBroadcastReceiver extends BroadcastReceiver {
	/**
	 * A weak reference, so the receiver does not keep the activity reachable; get() returns null
	 * once it is collected.
	 */
	private WeakReference<BaseActivity> activityRef;

	public EventBroadcastReceiver(BaseActivity activity) {
		this.activityRef = new WeakReference<BaseActivity>(activity);
	}

	/**
	 * Reloads the conversation window only if the current layout contains that fragment.
	 */
	private void refreshHistory() {
		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ConversationWindowFragment fragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
			if (fragment != null) fragment.reloadData();
		}
	}

	private void onSettingsChanged(Intent intent) {
		BaseActivity activity = activityRef.get();
		// Returns early without a service, even for type 4, which does not read it.
		if (activity == null || activity.getService() == null) return;

		// Only type 1 and type 4 act: 1 shows the service's rebuilt contact list and reselects the
		// current conversation, and 4 refreshes MessengerMain's status picker. A missing extra reads
		// as 0 and does nothing.
		switch (intent.getIntExtra("type", 0)) {
			case 1: {
				ContactListFragment fragment = (ContactListFragment) activity
						.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
				if (fragment != null) {
					fragment.setContactList(activity.getService().getContactTree());
					fragment.selectConversation(MessengerDatabase.getInstance(activity).getCurrentConversationId());
				}
			}
				break;
			case 4:
				if (activity instanceof MessengerMain) ((MessengerMain) activity).refreshStatusPicker();
				break;
		}
	}

	/**
	 * MessengerMain refreshes its data and LoginActivity completes its login; any other activity
	 * ignores the event.
	 */
	private void onConnected() {
		Log.d("EventBroadcastReceiver", "onConnected received");

		final FragmentActivity fragmentActivity = activityRef.get();
		if (fragmentActivity != null) {
			if (fragmentActivity instanceof MessengerMain) ((MessengerMain) fragmentActivity).refreshAfterConnect();
			else if (fragmentActivity instanceof LoginActivity) ((LoginActivity) fragmentActivity).onLoginSuccess();
		}
	}

	/**
	 * With automatic acceptance turned on, the invitation is accepted at once. Otherwise a yes/no
	 * dialog is shown, tagged with the guid so that onJoined, onRejected and onClosed can find and
	 * dismiss that same dialog, and so that dialogs for different invitations do not clash.
	 */
	private void onInvited(Intent intent) {
		Log.d("EventBroadcastReceiver", "onInvited received");
		String userDisplayName = intent.getStringExtra("userDisplayName");
		String guid = intent.getStringExtra("guid");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			if (AppPreferences.getInstance(activity).isAcceptInvitations()) {
				AvatarHelper.acceptInvitation(activity, guid);
			} else {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(-1, 0, -1, -1,
						String.format(activity.getResources().getString(R.string.invited_to_join), userDisplayName),
						R.string.yes, R.string.no);
				dialog.getArguments().putString("guid", guid);
				dialog.show(activity.getSupportFragmentManager(), "INVITE_DIALOG_FRAG_" + guid);
			}
		}
	}

	/**
	 * Only LoginActivity reacts, by showing its connecting dialog.
	 */
	private void onReconnecting() {
		Log.d("EventBroadcastReceiver", "onReconnecting received");

		FragmentActivity fragmentActivity = activityRef.get();
		if (fragmentActivity != null) {
			if (fragmentActivity instanceof LoginActivity) ((LoginActivity) fragmentActivity).showConnectingDialog();
		}
	}

	/**
	 * A missing conversationId extra reads as -1; it is logged and the fragment is not updated.
	 */
	private void onOtherInvited(Intent intent) {
		Log.d("EventBroadcastReceiver", "onOtherInvited received");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ConversationWindowFragment fragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);

			if (fragment != null) {
				int conversationId = intent.getIntExtra("conversationId", -1);
				if (conversationId > -1) fragment.onConversationUpdated(conversationId);
				else Log.e("EventBroadcastReceiver", "onOtherInvited: error conversationId is -1");
			}
		}
	}

	private void onJoined(Intent intent) {
		Log.d("EventBroadcastReceiver", "onJoined received");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ConversationWindowFragment fragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
			if (fragment != null) {
				int conversationId = intent.getIntExtra("conversationId", -1);
				if (conversationId > -1) fragment.onConversationUpdated(conversationId);
				else Log.e("EventBroadcastReceiver", "onJoined: error conversationId is -1");
			}

			// The pending invitation dialog for this guid is dismissed once the join goes through;
			// a null or empty guid skips the lookup.
			String guid = intent.getStringExtra("guid");
			if (!TextUtils.isEmpty(guid)) {
				AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager()
						.findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
				if (dialog != null) dialog.dismiss();
			}
		}
	}

	/**
	 * Acts only when the conversation that was left is the one the window shows. Example: the
	 * window shows 7, 7 is left and newConversationId is 9, so it moves to 9. Without that extra
	 * it refreshes 7. Leaving 5 while showing 7 does nothing.
	 */
	private void onLeft(Intent intent) {
		Log.d("EventBroadcastReceiver", "onLeft received");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ConversationWindowFragment fragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
			if (fragment != null) {
				int conversationId = intent.getIntExtra("conversationId", -1);
				int newConversationId = intent.getIntExtra("newConversationId", -1);

				if (conversationId > -1) {
					if (conversationId == fragment.getConversationId()) {
						if (newConversationId > -1) fragment.onConversationUpdated(newConversationId);
						else fragment.onConversationUpdated(conversationId);
					}
				}
			}
		}
	}

	private void onClosed(Intent intent) {
		Log.d("EventBroadcastReceiver", "onClosed called");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			String guid = intent.getStringExtra("guid");
			// A non-empty guid is needed both to dismiss the dialog and to reload the window, so a
			// close without a guid changes nothing.
			if (!TextUtils.isEmpty(guid)) {
				AlertDialogFragment dialog = (AlertDialogFragment) activity
						.getSupportFragmentManager().findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
				if (dialog != null) dialog.dismiss();

				ConversationWindowFragment fragment = (ConversationWindowFragment) activity
						.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
				if (fragment != null) fragment.reloadData();
			}
		}
	}

	/**
	 * Like onJoined but silent: a missing conversationId skips the update without logging.
	 */
	private void onRejected(Intent intent) {
		Log.d("EventBroadcastReceiver", "onRejected received");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ConversationWindowFragment fragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);
			if (fragment != null) {
				int conversationId = intent.getIntExtra("conversationId", -1);
				if (conversationId > -1) fragment.onConversationUpdated(conversationId);
			}
			final String guid = intent.getStringExtra("guid");
			if (!TextUtils.isEmpty(guid)) {
				AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager()
						.findFragmentByTag("INVITE_DIALOG_FRAG_" + guid);
				if (dialog != null) dialog.dismiss();
			}
		}
	}

	private void onDisconnected(Intent intent) {
		Log.d("EventBroadcastReceiver", "onDisconnected received");

		BaseActivity activity = activityRef.get();
		if (activity != null && !(activity instanceof LoginActivity)) {
			// Missing extras are replaced with an empty Bundle, so handleDisconnect always gets a
			// non-null Bundle. LoginActivity is left out.
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();

			AvatarHelper.handleDisconnect(activity, data);
		}
	}

	/**
	 * LoginActivity shows the exception and server address from the extras; any other activity
	 * hands the case to AvatarHelper.
	 */
	private void onUntrustedCertificate(Intent intent) {
		FragmentActivity fragmentActivity = activityRef.get();
		if (fragmentActivity != null) {
			if (fragmentActivity instanceof LoginActivity) {
				MessengerException exception = (MessengerException)
						intent.getSerializableExtra("exception");
				String server = intent.getStringExtra("server_address");
				((LoginActivity) fragmentActivity).showCertificateDialog(exception, server);
			} else {
				AvatarHelper.handleUntrustedCertificate(fragmentActivity);
			}
		}
	}

	private void onStatusChanged(Intent intent) {
		Log.d("EventBroadcastReceiver", "onStatusChanged received");

		BaseActivity activity = activityRef.get();
		// A missing contactId extra is passed on as -1.
		if (activity != null) activity.onUpdated(intent.getLongExtra("contactId", -1));
	}

	private void onMessage(Intent intent) {
		Log.d("EventBroadcastReceiver", "onMessage received");

		BaseActivity activity = activityRef.get();
		if (activity != null) {
			ContactListFragment contactListFragment = (ContactListFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
			ConversationWindowFragment conversationWindowFragment = (ConversationWindowFragment) activity
					.getSupportFragmentManager().findFragmentById(R.id.conversationWindowFragment);

			// Unlike the other handlers, a missing conversationId is still passed on as -1. The
			// contact list reloads whenever it is present, whatever the conversation.
			int conversationId = intent.getIntExtra("conversationId", -1);
			if (conversationWindowFragment != null)
				conversationWindowFragment.onConversationChanged(conversationId);
			if (contactListFragment != null) contactListFragment.loadContacts();
		}
	}

	/**
	 * Needs a running service, and only LoginActivity reacts by refreshing its fields.
	 */
	private void onNewConfigApplied(Intent intent) {
		BaseActivity activity = activityRef.get();
		if (activity != null && activity.getService() != null) {
			if (activity instanceof LoginActivity) ((LoginActivity) activity).refreshFields();
		}
	}

	/**
	 * A null or unknown action is ignored. Some actions carry the package prefix while
	 * HISTORY_CHANGED, SETTINGS_CHANGED, UNTRUSTED_CERTIFICATE and CLOSED do not, so senders must
	 * use these exact strings.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null) {
			if (action.equals("com.novell.messenger.android.MESSAGE_RECEIVED")) {
				onMessage(intent);
			} else if (action.equals("com.novell.messenger.android.STATUS_CHANGED")) {
				onStatusChanged(intent);
			} else if (action.equals("com.novell.messenger.android.DISCONNECTED")) {
				onDisconnected(intent);
			} else if (action.equals("com.novell.messenger.android.CONNECTED")) {
				onConnected();
			} else if (action.equals("com.novell.messenger.android.RECONNECTING")) {
				onReconnecting();
			} else if (action.equals("com.novell.messenger.android.JOINED")) {
				onJoined(intent);
			} else if (action.equals("com.novell.messenger.android.LEFT")) {
				onLeft(intent);
			} else if (action.equals("com.novell.messenger.android.REJECTED")) {
				onRejected(intent);
			} else if (action.equals("com.novell.messenger.android.OTHER_INVITED")) {
				onOtherInvited(intent);
			} else if (action.equals("com.novell.messenger.android.INVITED")) {
				onInvited(intent);
			} else if (action.equals("HISTORY_CHANGED")) {
				refreshHistory();
			} else if (action.equals("SETTINGS_CHANGED")) {
				onSettingsChanged(intent);
			} else if (action.equals("UNTRUSTED_CERTIFICATE")) {
				onUntrustedCertificate(intent);
			} else if (action.equals("CLOSED")) {
				onClosed(intent);
			} else if (action.equals("com.novell.messenger.android.NEW_CONFIG_APPLIED")) {
				onNewConfigApplied(intent);
			}
		}

	}
}
