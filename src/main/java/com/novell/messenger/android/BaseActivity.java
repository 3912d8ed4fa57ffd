/*
 * Keeps one messaging-service session tied to the visible lifetime of each screen that extends it:
 * the service is started in onCreate, and on every resume a local broadcast receiver is registered
 * and the service is bound, then both are undone in onPause. Once the binder arrives, a screen
 * with no live connection is sent to login, and otherwise onLoggedIn runs. The shared service
 * field and isBound flag gate every dialog action that needs the service: accepting or declining
 * invitations, adding contacts, and copying, resending or deleting messages. Contact-add results
 * come back through a callback that holds the RetainedFragment rather than the activity.
 */
package com.novell.messenger.android;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.android.util.AvatarHelper;

import java.util.Date;

/**
 * Base Activity that binds to the messaging service and handles common dialog actions
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements DialogListener {

	/**
	 * Replaced by a new instance on each bindToService, and unbindService must get that same
	 * instance back.
	 */
	private ServiceConnection serviceConnection;
	private EventBroadcastReceiver messageReceiver;
	/**
	 * Set as soon as the bind is requested, before any connection arrives, and cleared only by
	 * unbindFromService.
	 */
	private boolean isBound;
	/**
	 * True from onSaveInstanceState until the next onResume, so isResumable can refuse UI work in
	 * that window.
	 */
	private boolean stateSaved;
	/**
	 * Stays null until onServiceConnected runs on a non-finishing activity.
	 */
	private NMService service;
	/**
	 * Cached after the first lookup so later calls skip the fragment manager.
	 */
	private RetainedFragment callbackFragment;

	/**
	 * Called from onServiceConnected when the service is already connected, or always when the
	 * screen is LoginActivity.
	 */
	protected void onLoggedIn() {}

	public abstract void onUpdated(long contactId);

	/**
	 * Rebuilt on every onResume by registerReceiver. The unprefixed actions match only broadcasts
	 * sent with exactly those strings.
	 */
	protected IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter("com.novell.messenger.android.MESSAGE_RECEIVED");
		filter.addAction("com.novell.messenger.android.STATUS_CHANGED");
		filter.addAction("com.novell.messenger.android.DISCONNECTED");
		filter.addAction("com.novell.messenger.android.CONNECTED");
		filter.addAction("com.novell.messenger.android.RECONNECTING");
		filter.addAction("com.novell.messenger.android.OTHER_INVITED");
		filter.addAction("com.novell.messenger.android.JOINED");
		filter.addAction("com.novell.messenger.android.LEFT");
		filter.addAction("com.novell.messenger.android.REJECTED");
		filter.addAction("com.novell.messenger.android.INVITED");
		filter.addAction("HISTORY_CHANGED");
		filter.addAction("SETTINGS_CHANGED");
		filter.addAction("UNTRUSTED_CERTIFICATE");
		filter.addAction("CLOSED");
		filter.addAction("com.novell.messenger.android.NEW_CONFIG_APPLIED");
		return filter;
	}

	public NMService getService() {
		return service;
	}

	/**
	 * Retrieve the callback Fragment, adding it if it does not exist yet.
	 * 
	 * @return the callback Fragment.
	 */
	public synchronized RetainedFragment getCallbackFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The fragment manager is searched by tag first, so a fragment it restored after
		// re-creation is reused instead of a second one being added.
		if (callbackFragment == null) {
			callbackFragment = (RetainedFragment) fm.findFragmentByTag(getCallbackTag());
			if (callbackFragment == null) {
				callbackFragment = new RetainedFragment();
				// commit runs later, so a second tag lookup could still miss this fragment; the
				// cached field and the synchronized method prevent a duplicate add.
				fm.beginTransaction().add(callbackFragment, getCallbackTag()).commit();
			}
		}
		return callbackFragment;
	}

	/**
	 * Return the tag for the callback Fragment.
	 * 
	 * @return the tag for the callback Fragment.
	 */
	public String getCallbackTag() {
		// For example, LoginActivity gives
		// "com.novell.messenger.android.LoginActivityCallbackHandlerTag", so each subclass gets
		// its own fragment.
		return getClass().getName() + "CallbackHandlerTag";
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        // Only result code 3 with request code 0 does anything: it passes the login screen's result to
        // AvatarHelper. The handlers for codes 1 and 0 have no cases.
        if (resultCode == 1) {
        	handleOkResult(requestCode, intent);
        	
        } else if (resultCode == RESULT_CANCELED) {
        	handleCanceledResult(requestCode, intent);
        	
        } else if (resultCode == 3) {
        	handleLoginLeftResult(requestCode, intent);
        }
    }

    private void handleLoginLeftResult(int requestCode, Intent intent) {
    	switch (requestCode) {
	    	case 0: {
	    		AvatarHelper.closeWithoutLogin(this);
	    		break;
	    	}
    	}
		
	}

	private void handleCanceledResult(int requestCode, Intent intent) {
    	switch (requestCode) {
    	}
		
	}

	private void handleOkResult(int requestCode, Intent intent) {
    	switch (requestCode) {
    	}
		
	}

	/**
	 * Connect to the service
	 */
	private void bindToService() {
        Log.d("MessengerAbsActivity", "doBindService called.");
        
    	// Each bind gets a fresh connection, whose callbacks write into this activity's fields.
    	serviceConnection= new ServiceConnection() {
    		// The login screen receives this activity's launch extras, or an empty Bundle when
    		// there are none; clearIntent makes the second case apply.
    		private Bundle extrasOrNew() {
        		return (hasExtras()) ?
        			getIntent().getExtras(): new Bundle();
        	}
        	
        	private boolean hasExtras() {
        		return (getIntent() != null)
        			&& (getIntent().getExtras() != null);
        	}
        	
        	@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
        		// A connection that arrives after finish() has begun is ignored, which leaves
        		// service null.
        		if (!isFinishing()) {
	        		NMService.LocalBinder binder = (NMService.LocalBinder) service;
	        		BaseActivity.this.service = binder.getService();
	        		// Paired with setInForeground(false) in unbindFromService.
	        		BaseActivity.this.service.setInForeground(true);

	        		// LoginActivity is excluded so that it never launches another login over
	        		// itself.
	        		if (!BaseActivity.this.service.isConnected() && !(BaseActivity.this instanceof LoginActivity)) {
	        			Log.d("MessengerAbsActivity", "Not loggedin, launching loginActivity !!!");
	        			AvatarHelper.launchLogin(BaseActivity.this, extrasOrNew());
	        		}
	        		else {
	        			Log.d("MessengerAbsActivity", "Is LoggedIn, calling onService Connected.");
	        			onLoggedIn();
	        		}
        		}
        	}
        	
        	@Override
			public void onServiceDisconnected(ComponentName name) {
        		Log.d("MessengerAbsActivity", "onServiceDisconnected by component: "+ name);
        	}
        };        
        // The application context is used to build the intent. BIND_AUTO_CREATE creates the
        // service if it is not running.
        bindService(new Intent(getApplicationContext(), NMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        isBound= true;
    }

    private void unbindFromService() {
    	if (service != null)
    	{
    		// Done even when isBound is already false, as long as a service reference was
    		// received.
    		service.setInForeground(false);
    	}
		if (isBound) {
	        Log.d("MessengerAbsActivity", "unbinding service now!!");
			// Only reached while bound, because unbinding a connection that is not bound throws.
			unbindService(serviceConnection);
			isBound= false;
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MessengerAbsActivity", "onCreate called.");
        
        // Starting the service as well as binding to it keeps it running between pause and resume,
        // when no screen is bound.
        startService(new Intent(getApplicationContext(), NMService.class));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Undoes onResume in reverse order, so each resume registers and binds exactly once.
        unregisterReceiver();
        unbindFromService();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MessengerAbsActivity", "onResume called.");
        
        registerReceiver();
        bindToService();
        
        // Cleared here because saved state no longer applies once the activity is visible again.
        stateSaved = false;
    }

	private void registerReceiver() {
		IntentFilter filter = createIntentFilter();
		// A new receiver is made each time, and unregisterReceiver drops it by setting the field
		// to null.
		messageReceiver = new EventBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, filter);
	}
    
    private void unregisterReceiver() {
    	if (messageReceiver != null) {
	    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    	}  
    	messageReceiver = null;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	stateSaved = true;
    }

	public boolean isServiceBound() {
		return isBound;
	}

	protected boolean isStateSaved() {
		return stateSaved;
	}
	
	public boolean isResumable() {
		// Callbacks check this before touching the UI, because a Toast or fragment lookup on a
		// finishing or saved activity is unwanted.
		return !isFinishing() && !isStateSaved();
	}

    @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPositiveClick(DialogFragment dialog, int requestId) {
		// 0 is the invitation dialog, 2 is adding a contact and 8 is a message action. Any other id is
		// ignored and the dialog stays open.
		switch (requestId) {
			case 0: {
				String guid = dialog.getArguments().getString("guid");
				// Until the service connection arrives there is no service to answer the invitation.
				if (!TextUtils.isEmpty(guid) && service != null){
		    		// The dialog's host activity is passed rather than this, and it must be a
		    		// BaseActivity for the cast to succeed.
		    		AvatarHelper.acceptInvitation((BaseActivity) dialog.getActivity(), guid);	
		    	}
				dialog.dismiss();
				break;
			}
			case 2: {
				String contactFolderName = dialog.getArguments().getString("contactFolderName");
				Contact contact = dialog.getArguments().getParcelable("contact");
				if(contact == null) {
					// A contact dialog without a "contact" argument is a programming error, so it
					// fails loudly rather than being dismissed silently.
					throw new IllegalStateException("Contact is null");
				}
				addContact(contact, contactFolderName);
				dialog.dismiss();
				break;
			}
			case 8:{
				Message message;
				String action;
				Bundle args= dialog.getArguments();
				//Save message state (selected or not)
				message=  args.getParcelable("message_obj");
				action=  args.getString("message_action");
				//Redirect action to respective message
				if (action.equals("message_action_copy")){
					// Below HONEYCOMB only the older text ClipboardManager exists; newer releases
					// use ClipData.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
				    	this.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(message.getText());
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
				    	this.getSystemService(Context.CLIPBOARD_SERVICE);
				    	// The clip label carries the id, for example "MessageId 42".
				    	ClipData clip = ClipData.newPlainText("MessageId "+message.getMessageId(), message.getText());
				    	clipboard.setPrimaryClip(clip);
					}
			    	Toast.makeText(this, getResources().getString(R.string.string_copied_successful), Toast.LENGTH_SHORT).show();
				}else if (action.equals("message_action_resend")){
		    		// Without a bound service the message can't be sent; the dialog stays open
		    		if ((service == null) || !isBound){
		    			break;
		    		}
	    			int conversationId = args.getInt("conversationId");
		    		// A resend is a new Message with the same text and sender, stamped with the
		    		// current time and using the conversation id from the dialog arguments.
		    		long timeSent= new Date().getTime();
		    		Message sendMessage= new Message(message.getText(), message.getFromId(), timeSent, conversationId);
		    		service.sendMessage(sendMessage);
					
				}else if (action.equals("message_action_delete")){
		    		// Without a bound service the message can't be deleted; the dialog stays open
		    		if ((service == null) || !isBound){
		    			break;
		    		}
	    			service.deleteMessage(message);	
				}
				dialog.dismiss();
				break;
			}
		}
	}
	
	public void addContact(Contact contact, String contactFolderName) {
		// Without a bound service the contact can't be added
		if ((service != null) && isBound){
			// The result arrives through the retained fragment, so the callback looks up the
			// activity at that time and does not hold this one.
			service.addContactToGroup(contact, contactFolderName, new ContactAddCallback(contact, contactFolderName, getCallbackFragment()));
		}
	}

	/**
	 * This {@link ResultCallback} creates a Toast based on the result of adding a Contact.
	 */
	private static class ContactAddCallback extends ResultCallback<Void> {

		private final String folderName;
		private final Contact contact;

		public ContactAddCallback(Contact contact, String folderName, RetainedFragment callbackFragment) {
			// The fragment is stored by ResultCallback, and getFragment() returns it in the result
			// methods below.
			super(callbackFragment);
			this.folderName = folderName;
			this.contact = contact;
		}

		/** {@inheritDoc} */
		@Override
		public void onError(int error, Throwable throwable) {
			// Zero means no specific string matched, so the generic message is shown with the code
			// in hex.
			int msgKey = 0;
			BaseActivity baseActivity = (BaseActivity) getFragment().getActivity();
			if (baseActivity != null && baseActivity.isResumable()) {
				// Known server error codes get their own message
				if (error == 53543)
					msgKey = R.string.error_contact_already_exist;
				else if (error == 53544)
					msgKey = R.string.error_contact_not_allowed;
				else if (error == 53545)
					msgKey = R.string.error_contact_limit_reached;
				// For example, error 255 is formatted by "%#x" as "0xff" and inserted into
				// error_adding_contact.
				Toast.makeText(baseActivity, (msgKey == 0) ? 
						String.format(baseActivity.getResources().getString(R.string.error_adding_contact), String.format("%#x", error))
					: baseActivity.getResources().getString(msgKey), Toast.LENGTH_SHORT).show();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onSuccess(Void value) {
			BaseActivity baseActivity = (BaseActivity) getFragment().getActivity();
			if (baseActivity != null && baseActivity.isResumable()) {
				// An empty or null folder name selects the string without a folder, which receives
				// only the display name.
				Toast.makeText(baseActivity, !TextUtils.isEmpty(folderName) ? 
						String.format(baseActivity.getResources().getString(R.string.added_contact), contact.getDisplayName(), folderName)
						: String.format(baseActivity.getResources().getString(R.string.added_contact_no_folder), contact.getDisplayName()), Toast.LENGTH_SHORT).show();
				// Force re-fetch of contacts list 
				ContactListFragment contactFragment= (ContactListFragment) baseActivity.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
				// Only layouts that contain contactListFragment are refreshed.
				if (contactFragment != null) {
					contactFragment.loadContacts();
				}
			}
		}
	}
	
	protected void clearIntent() {
		// The intent is replaced rather than set to null, so hasExtras in the service connection
		// sees no extras and login receives an empty Bundle.
		setIntent(new Intent());
	}

	 @Override
	public void onNegativeClick(DialogFragment dialog, int requestId) {
		// Request ids other than 0 and 2 do nothing, and their dialog stays open.
		switch(requestId) {
			case 0: {
				String guid = dialog.getArguments().getString("guid");
				// With no guid or no service, the dialog is still dismissed, but nothing is
				// closed.
				if (!TextUtils.isEmpty(guid) && service != null){
		    		// The negative button declines: the conference is closed with no callback.
		    		service.closeConference(guid, null);
				}
				dialog.dismiss();
				break;
			}
			case 2:{
				dialog.dismiss();
				break;
			}
		}
   }
}
