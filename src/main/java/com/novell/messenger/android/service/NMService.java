package com.novell.messenger.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.novell.messenger.Conference;
import com.novell.messenger.ContactGroup;
import com.novell.messenger.ContactSearch;
import com.novell.messenger.MessengerSession;
import com.novell.messenger.ProtocolException;
import com.novell.messenger.SearchResults;
import com.novell.messenger.StatusItem;
import com.novell.messenger.android.MessengerMain;
import com.novell.messenger.android.R;
import com.novell.messenger.android.NotificationSounds;
import com.novell.messenger.android.ResultCallback;
import com.novell.messenger.android.util.AvatarHelper;
import com.novell.messenger.android.ServiceStatus;
import com.novell.messenger.android.database.AccountSettings;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.ConversationType;
import com.novell.messenger.android.database.Contact;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.preferences.AppPreferences.HistoryPolicy;

import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

/**
 * Main service that runs messenger
 */
public class NMService extends Service {
    /**
     * Local binder class
     */
    public class LocalBinder extends Binder {
        /**
         * Retrieve NMService instance
         * @return NMService instance
         */
        public NMService getService() {
            // Bound clients in the same process get the service object itself and call its methods
            // directly.
            return NMService.this;
        }
    }

    /**
     * Extended broadcast receiver that handles network connectivity state changes
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        // cached network state value
        private int lastNetworkState = -1;

        // screen off time
        private long screenOffTime = -1;

        /**
         * Initializes NetworkStateReceiver instance and sets screen off time and network state
         */
        public NetworkStateReceiver() {
            // ACTION_SCREEN_OFF only arrives on a change. A screen that is already off when the
            // receiver is built is recorded here; otherwise idle detection would wait for the next
            // off event.
            PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (! manager.isScreenOn()) {
                screenOffTime = System.currentTimeMillis();
            }

            // Seeds the state so the first CONNECTIVITY_ACTION compares against a real value. Left
            // at -1, the reconnect branch in handleConnectivityChange would be skipped.
            lastNetworkState = getNetworkState();
        }
        
        /**
         * Gets the current network connection state
         * @return 1 for wifi, 3 for wimax, 2 for mobile, 0 if not connected
         */
        private int getNetworkState() {
            ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo wimax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

            // Types are checked in the order wifi, wimax, mobile, and the first connected type
            // wins. The values 1, 3 and 2 matter only as zero versus non-zero and as changed or
            // not. getNetworkInfo returns null for a type the device does not support, hence the
            // null checks.
            if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                return 1;
            } else if (wimax != null && wimax.getState() == NetworkInfo.State.CONNECTED) {
                return 3;
            } else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                return 2;
            }

            return 0;
        }

        /**
         * Handles configuration state changes on the current network connection
         */
        private void handleConnectivityChange() {
            if (loggedIn) {
                int oldState = lastNetworkState;
                lastNetworkState = getNetworkState();
                Log.d("NMService", "handleConnectionAction CONNECTIVITY_ACTION caught, OldState: " + oldState + " NewState: " + lastNetworkState);
                // Losing every network only announces the disconnect; no reconnect is queued here.
                // The reconnect comes later, when a connected type appears and differs from the
                // stored 0.
                if (lastNetworkState == 0) {
                    // No connection is available.
                    Log.d("NMService", "State: No connection available sending Disconnected broadcast....");
                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                } else if (oldState != -1 && lastNetworkState != oldState) {
                    // The state has changed and the oldstate was not unknown
                    Log.d("NMService", "State has changed and oldstate was not unknown, attempting to reconnect....");

                    // Any change between known states forces a reconnect, including 0 to a
                    // connected type or wifi (1) to mobile (2). A broadcast that repeats the same
                    // type, such as wifi to wifi, does nothing.
                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);

                    // Post reconnect attempt
                    handler.post(new ReconnectRunnable(NMService.this));
                }
            }
        }
        
        /**
         * On receive for the broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NMService", "NMService:onReceive");
            // While logged out every event is dropped, screen events included. screenOffTime keeps
            // its previous value until the next screen event after login.
            if (loggedIn) {
                String action = intent.getAction();
                Log.d("NMService", "NMService:onReceive action is: " + action);
                if (action != null) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        handleConnectivityChange();
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        screenOffTime = System.currentTimeMillis();
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // -1 stops markIdleIfStale, which acts only on a positive screenOffTime.
                        screenOffTime = -1;

                        // if screen is on and we are in idle presence, go back to available
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only status 5, the idle state set by markIdleIfStale, is lifted
                                // back to 2 when the screen comes on. Any status the user chose is
                                // left alone.
                                if (session != null && session.getStatus() == 5) {
                                    session.setPresence(2, session.getStatusMessage(), "");
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Gets the screen off time
         * @return Screen off time
         */
        public long getScreenOffTime() {
            return screenOffTime;
        }

        /**
         * Checks if network is available
         * @return Network availability
         */
        public boolean isNetworkAvailable() {
            return lastNetworkState != 0;
        }
    }

    /**
     * Extended broadcast receiver that handles ping alarms
     */
    public class PingReceiver extends BroadcastReceiver {
        /**
         * Updates idle presence if device is stale
         * @return True if presence has been idled, else false
         */
        private boolean markIdleIfStale() {
            boolean idled = false;

            // Idling replaces only status 2. 600000 ms is 10 minutes: with the screen off at time
            // T and pings every 5 minutes, the ping at T+10 minutes idles.
            if (session.getStatus() == 2) {
                // if screen is off and has been idle for the away wait period, set the presence to idle
                if (networkReceiver.getScreenOffTime() > 0 &&
                        (System.currentTimeMillis() - networkReceiver.getScreenOffTime()) >= 600000L) {
                    // device is idle, change presence
                    if (session.setPresence(5, session.getStatusMessage(), "") == 0) {
                        // if successful, update status in database
                        database.updateContactStatus(session.getUserDn(), 5, session.getStatusMessage());
                        // Reached only when the server accepted the idle presence with 0. The
                        // caller then skips the ping, because the presence change already reached
                        // the server.
                        idled = true;
                    }
                }
            }
            
            return idled;
        }

        /**
         * Handle broadcasted intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // onCreate registers this receiver for both SEND_PING and DELETE_HISTORY. Every other
            // action, and a null action, is treated as a ping.
            if (action != null && action.equals("com.novell.messenger.android.DELETE_HISTORY")) {
                Log.d("NMService", "Updating history based on preferences.");
                updateHistory(true);
            } else {
                Log.d("NMService", "AlarmReceiver onReceive");
                // A running reconnect already holds the wake lock and is logging in, so the ping
                // is skipped rather than run alongside it.
                if (reconnecting) {
                    Log.d("NMService", "We are currently reconnecting. Skipping ping.");
                } else if (loggedIn) {
                    // The wake lock is taken here on the receiver's thread, before the work is
                    // queued, so the device cannot sleep between the alarm and the handler running
                    // the ping. Every path in the runnable either releases it or ends in
                    // reconnect.
                    acquireWakeLock();
    
                    // ping the server from our wake lock
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (session != null && session.isLoggedIn()) {
                                if (markIdleIfStale()) {
                                    // device is idle, we can ignore sending the ping
                                    releaseWakeLock();
                                    return;
                                }

                                // try sending the ping up to 3 more times if it fails with a read timeout
                                int counter = 3;
                                int rc = session.pingServer();
                                // counter is post-decremented, so the loop body runs at most three
                                // times after the first ping, four attempts in all, and logs the
                                // tries left as 2, 1 and then 0. The retries resend the current
                                // presence rather than calling pingServer again.
                                while (counter-- > 0 && rc == 35090) {
                                    Log.d("NMService", "Sent ping, got read timeout. Trying again to see if we can wake up the radio...tries left = " + counter);
                                    // resend the current presence
                                    rc = session.setPresence(session.getStatus(), session.getStatusMessage(), session.getStatusInfo());
                                }
    
                                Log.d("NMService", String.format("Sent ping to server, rc = 0x%x", rc));
    
                                // ping sent, no reason to run reconnect
                                if (rc == 0) {
                                    releaseWakeLock();
                                    return;
                                }
                            }
                            // Reached with no session, a session that is not logged in, or a
                            // non-zero rc after the retries. The wake lock stays held into the
                            // reconnect.
                            reconnect();
                        }
                    };
                    handler.post(runnable);
                } else {
                    // not logged in, stop alarms
                    Log.d("NMService", "We are not logged in anymore. Canceling ping.");
                    // Stops the repeating alarm, so the device is no longer woken every 5 minutes
                    // while logged out.
                    alarmManager.cancel(pingIntent);
                }
            }
        }
    }
    /**
     * Static so getAccountId and getAccount work without a bound service. Writers hold
     * accountLock; those static readers do not.
     */
    private static AccountSettings currentAccount = new AccountSettings();
    private static final Object accountLock = new Object();
    private KeyStoreCertificateStore certificateManager;
    private LocalBroadcastManager localBroadcastManager;
    private ConfigReceiver configReceiver;
    protected MessengerEventListener eventListener;
    private Timer reconnectTimer;
    private MessengerSession session;
    private ServiceHandler handler;
    private Handler callbackHandler;
    private MessengerDatabase database;
    private Map<String,Conference> conferences;
    private Map<String,Contact> contactCache;
    private ContactList contactTree;
    private NetworkStateReceiver networkReceiver;
    private PingReceiver pingReceiver;
    private PowerManager.WakeLock wakeLock;
    private AppPreferences preferences;
    private PendingIntent historyIntent;
    private PendingIntent pingIntent;
    private AlarmManager alarmManager;
    private final Object counterLock = new Object();
    /**
     * Generation counter for login attempts, advanced by login and cancelConnect.
     */
    private int loginCounter = 0;
    
    private LocalBinder binder = new LocalBinder();
    private boolean foreground = false;
    private boolean reconnecting = false;
    private boolean loggingIn;
    private int reconnectCount = 0;
    /**
     * True while the user intends to be online, not only while connected. autoLogin sets it before
     * any connection exists, and cancelConnect, logout and markDisconnected clear it. The
     * receivers and doReconnect act only while it is true.
     */
    private boolean loggedIn = false;

    private String getDeviceName() {
        String result = Build.MODEL;
        if (result.equals("sdk")) {
            result = "Android Emulator";
        }
        return result;
    }

    /**
     * Gets wake lock
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NMServiceReconnectWakeLock");
        }

        // Wake locks are reference counted by default. Acquiring only when not held keeps the
        // count at one, so a single release in releaseWakeLock frees it.
        if (! wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.d("NMService", "Acquired reconnect wake lock");
        }
    }

    /**
     * Releases wake lock
     */
    private void releaseWakeLock() {
        // Does nothing when the lock was never created or is not held, so any exit path may call
        // it unconditionally.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d("NMService", "Released reconnect wake lock");
            }
        }
    }

    /**
     * Reconnects to the server
     */
    private void reconnect() {
        doReconnect(true);
    }

    /**
     * Restores the status from last session
     */
    private void restoreStatus() {
        // find the user DN of the active account
        String userDn = database.getAccountUserDn(currentAccount.getId());

        // find corresponding local contact ID
        int localId = database.findContactIdByDn(userDn);

        // get contact object
        final Contact contact = database.getContactById(localId);
        // Pushes the own contact's stored presence from the last session back to the server. With
        // no such row, nothing is restored.
        if (contact != null) {
            // Runs on the service thread after the applyPreferences task that calls this has
            // finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (session != null) {
                        // update status and status message
                        database.updateContactStatus(session.getUserDn(), contact.getPresence(), contact.getStatusText());
                        session.setPresence(contact.getPresence(), contact.getStatusText(), "");
                    }
                    releaseWakeLock();
                }
            });
        }
    }

    /**
     * Invites user to the conversation
     * @param conversation The conversation
     * @param user Contact to invite to the conversation
     * @return Conversation ID
     * @throws ServiceException For any service errors
     */
    private int inviteUser(Conversation conversation, Contact user) throws ServiceException {
        int conversationId = -1;
        if (session == null) {
            Log.e("NMService", "Failed to invite user to conversation. Not logged in.");
            throw new ServiceException(53582);
        }
        // if the conversation already has a conference, add the user to it
        if (!conversation.getGuid().equals("") && hasConference(conversation.getGuid())) {
            conversationId = addRecipientToConference(conversation, user);
        } else {
            List<Contact> users = conversation.getContacts();

            // If we don't have any contacts yet with which to begin a conversation, lookup participants
            if (users == null) {
                users = database.getContacts(conversation.getId());
            }
            // The new user is appended to the returned list, and the whole list becomes the
            // invitee set.
            users.add(user);
            conversationId = createConversation(conversation, users);
        }

        return conversationId;
    }

    /**
     * Creates a conversation with users
     * @param users List of users to create a conversation for
     * @return Conversation ID
     * @throws ServiceException For any service errors
     */
    private synchronized int createConversation(Conversation conversation, List<Contact> users) throws ServiceException {
        Log.d("NMService", "createConversationWithUsers() called");

        // check if we are logged in
        if (session == null) {
            throw new IllegalStateException("Not logged in");
        }

        // create conference
        Conference conference = session.getOrCreateConference();
        if (conference == null) {
            throw new ServiceException(53547);
        }

        // build a list of invitees, the current user is left out
        List<String> list = new ArrayList<String>();
        for (Contact user : users) {
            // The current user is never invited; the check is a case-insensitive DN compare.
            if (! isCurrentUser(user.getDistinguishedName())) {
                list.add(user.getDistinguishedName());
            }
        }

        // add invitees to the conference
        for (String contactDn : list) {
            // add user to the conversation
            int rc = conference.addUser(contactDn);
            // The first failed addUser ends the call with its code, before any conversation row is
            // touched.
            if (rc != 0) {
                // add user failed, bail out
                throw new ServiceException(rc);
            }
        }

        // finally check the conference Id
        String id = conference.getId();
        if (id == null) {
            throw new ServiceException(53547);
        }

        // normalize conference ID and register the conference
        String normalizedId = normalizeId(id);
        registerConference(normalizedId, conference);

        // check if a conversation with this Id already exists
        int conversationId = database.findConversationIdByGuid(normalizedId);

        // An existing conversation for this guid wins, so the id returned may differ from
        // conversation.getId().
        if (conversationId == -1) {
            // no conversation with this ID existed, use the passed-in conversationId
            // and set its guid
            database.setConversationGuid(normalizedId, conversation.getId());
            conversationId = conversation.getId();
        }

        for (Contact user : users) {
            // if this isn't the current user, add them to the list of participants
            if (! isCurrentUser(user.getDistinguishedName())) {
                // create participant entry if one does not already exist
                if (! database.hasParticipant(conversationId, (int)user.getId())) {
                    database.addParticipant(conversationId, (int)user.getId(), false, true);
                }

                // insert invite message
                Message inviteMessage = new Message(conversationId, (int)user.getId(), "", System.currentTimeMillis(), MessageType.InviteEvent);
                // An invite message is added on every call, even for users who are already
                // participants. When insertMessage returns false, saveMessage is tried with the
                // same message.
                if (! database.insertMessage(inviteMessage)) {
                    database.saveMessage(inviteMessage, false, MessageType.InviteEvent);
                }
            }
        }

        Log.d("NMService", "createConversationWithUsers() added participants with conversationId: " + conversationId);

        return conversationId;
    }

    /**
     * Removes the contact with the given DN from the group
     * @param contactDn Contact DN
     * @param group Contact group
     * @return Result code
     */
    private int removeFromGroup(String contactDn, ContactGroup group) {
        // 53540 is returned when the DN is not a direct member of this group. The compare is
        // case-sensitive, unlike isCurrentUser, and only the first match is removed.
        int rc = 53540;

        com.novell.messenger.Contact contact = null;

        // find the contact
        int contactCount = group.getContactCount();
        for (int i = 0; i < contactCount; i++) {
            com.novell.messenger.Contact item = group.getContact(i);
            if (contactDn.equals(item.getDn())) {
                contact = item;
                break;
            }
        }

        if (contact != null) {
            // remove contact from group
            rc = group.removeMember(contact);
        }

        return rc;
    }

    /**
     * Finds the group by name
     * @param group Parent contact group
     * @param name Name of group to find
     * @return Contact group with the given name
     */
    private ContactGroup findGroupByName(ContactGroup group, String name) {
        ContactGroup result = null;

        // Searches only direct child groups, case-sensitively, and the first match wins. Returns
        // null when no group has the name.
        int count = group.getGroupCount();
        for (int i = 0; i < count; i++) {
            ContactGroup item = group.getGroup(i);
            if (item.getName().equals(name)) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Constructs a display name based on the provided first/last/common names
     * or uses the fall back name.
     * @param commonName Contact common name
     * @param givenName First name
     * @param surname Last name
     * @param fallbackName Fallback name
     * @return Display format of the name
     */
    private String buildDisplayName(String commonName, String givenName, String surname, String fallbackName) {
        // Worked examples as (common, given, surname): (null, "G", "S") gives "G S", ("", null,
        // "S") gives "S", and ("C", "G", "S") gives "C". Only a null result falls back, so ("",
        // null, null) returns "" rather than fallbackName.
        String displayName = null;

        if (TextUtils.isEmpty(commonName)) {
            displayName = !TextUtils.isEmpty(givenName) ? givenName : commonName;

            if (!TextUtils.isEmpty(surname)) {
                displayName = (!TextUtils.isEmpty(displayName) ? displayName + " " : "") + surname;
            }
        } else {
            displayName = commonName;
        }
        if (displayName == null) {
            displayName = fallbackName;
        }

        return displayName;
    }

    /**
     * Launches messenger service intent
     * @param context Application context
     */
    public static void clearHistory(Context context) {
        Intent intent = new Intent(context, NMService.class);
        // handleIntent maps command 0 to clearHistory.
        intent.putExtra("command", 0);
        context.startService(intent);
    }

    /**
     * Handles intent command
     * @param intent Intent instance
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            Log.d("NMService", "Intent is null...");
            return;
        }

        // Unknown commands and a missing extra (-1) are ignored. The intent is null when the
        // system restarts this START_STICKY service.
        int command = intent.getIntExtra("command", -1);
        Log.d("NMService", "Intent command is: " + command);
        switch (command) {
            case 0:
                clearHistory();
                break;
            case 1:
                // Sign-out from the preferences screen, which has no bound service.
                logout();
                break;
        }
    }

    /**
     * Updates contact in contact tree
     * @param contact Contact to update
     * @param groupName New group
     */
    private void updateContactTree(Contact contact, String groupName) {
        // An empty name adds the contact to the tree root. Otherwise every group with exactly that
        // name gets it, not only the first, and nothing happens when none matches.
        if (groupName == null || groupName.length() == 0) {
            contactTree.addContact(contact);
        } else {
            int groupCount = contactTree.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                ContactList.ContactGroup item = contactTree.getGroup(i);
                if (item.getName().equals(groupName)) {
                    item.addContact(contact);
                }
            }
        }
    }

    /**
     * Flags or unflags a contact on the server
     * @param contact Contact to change
     * @param flagged True to flag, false to unflag
     */
    private void setContactFlagged(final Contact contact, final boolean flagged) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session != null && session.isLoggedIn()) {
                    try {
                        // get protocol contact and flag it
                        com.novell.messenger.Contact modelContact = session.findContact(contact.getDistinguishedName());
                        if (modelContact != null) {
                            if (flagged) {
                                modelContact.flag();
                            } else {
                                modelContact.unflag();
                            }

                            // Caches the local contact under the server DN so later lookups by DN
                            // reuse this object.
                            if (! contactCache.containsKey(modelContact.getDn())) {
                                contactCache.put(modelContact.getDn(), contact);
                            }
                        }
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        postTask(runnable);
    }

    /**
     * Login to the messenger server
     * @param userName User name
     * @param password User password
     * @param dnKey User DN key
     * @param host Server address
     * @param port Server port
     * @param flag  User Flags
     * @param callback Service callback
     */
    private synchronized void login(String userName, String password, String dnKey, String host, int port, int flag, ServiceCallback<Integer> callback) {
        // increment login counter
        int myCounter = 0;
        synchronized (counterLock) {
            // Each attempt takes a new generation number. Because login is synchronized, only
            // cancelConnect can advance loginCounter while session.login blocks. The attempt then
            // counts as stale: it closes the session it opened, saves nothing and calls no
            // callback.
            myCounter = ++loginCounter;
        }

        int rc;
        loggingIn = true;
        ServiceStatus.notifyStateChanged();

        // close any previous session and create a new one
        if (session != null) {
            session.close();
        }
        session = new MessengerSession();
        session.setUserAgent(getUserAgent());
        session.setSecure(true);
        session.setOptions(true, true);

        if (eventListener != null) {
            eventListener.release();
        }
        eventListener = new MessengerEventListener(this);

        conferences.clear();
        contactCache.clear();
        certificateManager.setAlias(host + ":" + port);

        try {
            Log.d("NMService", "Login started, counter = " + myCounter);
            // attempt login
            rc = session.login(eventListener, userName, password, dnKey, host, port);
            loggingIn = false;

            // when this login attempt is valid, do the remaining processing
            if (isCurrentLogin(myCounter)) {
                Log.d("NMService", "Login finished and valid, counter = " + myCounter + " returnCode = " + rc);
                if (rc == 0) {
                    // check if admin allows saving password
                    boolean savePasswordAllowed = canSavePassword();

                    // When the server policy forbids saving, the save-password preference is left
                    // unchanged and the account is stored with an empty password and flag 0.
                    if (savePasswordAllowed) {
                        preferences.setSavePassword(flag == 1);
                    }

                    // save account
                    // if admin does not allow saving credentials, the stored password and account flag are cleared.
                    int id = database.saveAccount(userName, savePasswordAllowed ? password : "", host, port, session.getUserDn(), savePasswordAllowed ? flag : 0);

                    // save the current admin policy
                    boolean removeHistoryAllowed = canRemoveHistory();
                    database.setSetting("adminRemoveHistory", removeHistoryAllowed ? "true" : "false");
                    database.setSetting("adminSavePasswordAllowed", savePasswordAllowed ? "true" : "false");

                    synchronized (accountLock) {
                        currentAccount.loadFrom(session, userName);
                        currentAccount.setId(id);
                        currentAccount.setMode(flag);
                        // currentAccount keeps the password in its password field. doReconnect
                        // passes currentAccount.getPassword() back to login as the password, and
                        // autoLogin reads the stored account's getPassword the same way.
                        currentAccount.setPassword(password);
                    }

                    // update active account ID
                    database.setActiveAccountId(id);

                    // find contact ID and update active contact ID
                    int contactId = database.saveContact(session.getUserDn(), getUserDisplayName(session), session.getStatus(), session.getStatusMessage());
                    database.setActiveContactId(contactId);

                    // cleared all stale presence from previous session
                    database.clearStalePresence();

                    // prune dead conversations
                    database.pruneConversations();

                    // clear the stored open conversation if it is still open
                    int openConversationId = database.getOpenConversationId();
                    // -1 means no stored open conversation. A stored id is cleared only when that
                    // conversation is still open.
                    if (openConversationId != -1) {
                        if (database.isConversationOpen(openConversationId)) {
                            database.setOpenConversationId(-1);
                        }
                    }

                    // update contacts
                    refreshContacts();

                    // save presence
                    database.saveStatusItems(getPresenceList());

                    // synchronize conferences with the server
                    syncConferences();

                    // notify and return success result
                    notifyServiceResult(callback, id);
                } else {
                    // failed to login
                    notifyServiceError(callback, rc, null);
                }

                // make sure the session is logged in to start the alarms and reconnect task
                if (session.isLoggedIn()) {
                    // The alarm depends on session.isLoggedIn, not on rc. The first ping comes 5
                    // minutes after login and then every 5 minutes (300000 ms), and RTC_WAKEUP
                    // wakes the device for it.
                    alarmManager.cancel(pingIntent);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000L, 300000L, pingIntent);
                    // Besides autoLogin, this is the only place that sets loggedIn. A failed
                    // attempt leaves it as it was.
                    loggedIn = true;

                    // send broadcast
                    Intent intent = new Intent("com.novell.messenger.android.CONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else {
                // canceled attempt
                Log.d("NMService", "Login finished but invalid, counter =" + myCounter);
                // A stale attempt closes the session it opened and reports nothing.
                session.close();
            }
        } catch (BindException bindEx) {
            // Network and TLS failures report -1 with the exception; only ProtocolException
            // carries a server code. Stale attempts report nothing.
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, bindEx);
            }
        } catch (ConnectException ex) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, ex);
            }
        } catch (NoRouteToHostException noHostEx) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, noHostEx);
            }
        } catch (SSLException sslExc) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, sslExc);
            }
        } catch (UnknownHostException unknownEx) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, unknownEx);
            }
        }
        catch (ProtocolException protEx) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, protEx.getErrorCode(), protEx);
            }
        } catch (Exception loginEx) {
            if (isCurrentLogin(myCounter)) {
                notifyServiceError(callback, -1, loginEx);
            }
        }
        finally
        {
            // always set loggingIn to false.
            loggingIn = false;
            ServiceStatus.notifyStateChanged();
        }
    }

    /**
     * Checks if presence list contains the item
     * @param list Presence list to check
     * @param item Presence item to check
     * @return True if presence list contains the item, else false
     */
    private boolean containsPresence(List<StatusItem> list, StatusItem item) {
        for (StatusItem existingItem : list) {
            if (AvatarHelper.matches(existingItem, item))
                return true;
        }

        return false;
    }

    /**
     * Adds recipient to conference
     * @param conversation The conversation
     * @param user Contact to add recipient
     * @return Conversation ID
     * @throws ServiceException For any service errors
     */
    private int addRecipientToConference(Conversation conversation, Contact user) throws ServiceException {
        // find conference
        Log.d("NMService", "addRecipientToConference");
        Conference conference = getConference(conversation.getGuid());
        if (conference == null) {
            throw new ServiceException(53547);
        }

        // add recipient
        int rc = conference.addUser(user.getDistinguishedName());
        if (rc != 0) {
            // add user failed, bail out
            throw new ServiceException(rc);
        }

        // add a conference participant
        int conversationId = database.findConversationIdByGuid(conversation.getGuid());
        if (! database.hasParticipant(conversationId, (int)user.getId())) {
            database.addParticipant(conversationId, (int)user.getId(), false, true);
        }

        return conversationId;
    }
    
    private String getUserDisplayName(MessengerSession session) {
        return buildDisplayName(session.getCommonName(), session.getGivenName(), session.getSurname(), session.getFallbackName());
    }

    /**
     * Checks if login attempt matches counter
     * @param myCounter Counter to match
     * @return True if matches, else false
     */
    private boolean isCurrentLogin(int myCounter) {
        synchronized (counterLock) {
            return loginCounter == myCounter;
        }
    }

    /**
     * Checks if conference is a one-to-one conference
     * @param conference Conference to check
     * @return True if conference is one-to-one, else false
     */
    private boolean isOneToOne(Conference conference) {
        boolean result = false;

        int participantCount = conference.getParticipantCount();
        int inviteeCount = conference.getInviteeCount();

        // one-to-one conferences have 2 participants and no invitees
        if (participantCount == 2 && inviteeCount == 0) {
            result = true;
        }

        return result;
    }

    /**
     * Normalizes the ID of the conference
     * @param id Id to normalize
     * @return A normalized guid string
     */
    protected static String normalizeId(String id) {
        // Only the first run of four digits followed by "]" is replaced. Worked example:
        // "a1234]b5678]" becomes "a0000]b5678]", and in "x12345]" only the last four digits
        // change, giving "x10000]". An id without such a run is returned unchanged.
        return id.replaceFirst("\\d\\d\\d\\d\\]", "0000]");
    }

    /**
     * Updates history based on the history policy
     * @param notifyBroadcast True to broadcast the history change
     */
    private void updateHistory(boolean notifyBroadcast) {
        // get policy from preference
        HistoryPolicy policy = preferences.getHistoryPolicy();

        // use the always-delete policy when the database check returns false
        if (!database.isHistoryEnabled()) {
            policy = HistoryPolicy.ALWAYS;
        }

        // NEVER deletes nothing and sends no broadcast.
        if (policy != HistoryPolicy.NEVER) {
            if (policy == HistoryPolicy.ALWAYS) {
                database.deleteAllHistory();
            } else if (policy == HistoryPolicy.DAILY || policy == HistoryPolicy.MONTHLY ||
                    policy == HistoryPolicy.YEARLY) {
                // calculate how old a message may be before it is removed
                long dateTime = System.currentTimeMillis();
                if (policy == HistoryPolicy.DAILY) {
                    // The cutoffs are 86400000 ms for 24 hours, 2592000000 ms for 30 days and
                    // 31536000000 ms for 365 days. Messages older than now minus the cutoff are
                    // removed.
                    dateTime -= 86400000L;
                } else if (policy == HistoryPolicy.MONTHLY) {
                    dateTime -= 2592000000L;
                } else {
                    dateTime -= 31536000000L;
                }

                // delete messages before calculated time
                database.deleteHistoryBefore(dateTime);
            }

            if (notifyBroadcast) {
                Intent intent = new Intent("HISTORY_CHANGED");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Handles reconnecting to the server
     * @param reconnect True if reconnection should happen, otherwise false
     */
    private void doReconnect(final boolean reconnect) {
        Log.d("NMService", "doReconnect called");
        // There are three outcomes. When logged out, only the wake lock is dropped. With no
        // network, reconnecting stops until a connectivity change posts a new attempt. Otherwise
        // login runs again with the wake lock held.
        if (! loggedIn) {
            releaseWakeLock();
        } else if (! networkReceiver.isNetworkAvailable()) {
            // release wake lock so that the phone can go into a "suspend" state
            releaseWakeLock();
            Log.d("NMService", "No network connection available, canceling reconnect and setting reconnecting to false");
            reconnecting = false;

            Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
            localBroadcastManager.sendBroadcast(intent);
            ServiceStatus.notifyStateChanged();
        } else {
            reconnecting = true;
            Log.d("NMService", "Reconnecting... set reconnection to true");
            Intent intent = new Intent("com.novell.messenger.android.RECONNECTING");
            localBroadcastManager.sendBroadcast(intent);

            // acquire wake lock to keep our handler (thread) alive while trying to connect
            acquireWakeLock();

            // Reuses the credentials from the last successful login. The save-password preference
            // selects flag 1 or 0.
            login(currentAccount.getUserName(), currentAccount.getPassword(), currentAccount.getName(), currentAccount.getHost(), currentAccount.getPort(), preferences.isSavePassword() ? 1 : 0, new ServiceCallback<Integer>() {

                @Override
                public void onError(int rc, Exception error) {
                    // These two codes end retrying; the log below treats them as invalid
                    // credentials.
                    if (rc == 53551 || rc == 53577) {
                        Log.d("NMService", "Canceling reconnect due to invalid credentials error.");

                        Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                        localBroadcastManager.sendBroadcast(intent);

                        cancelReconnect();
                    } else {
                        // Retries happen only while still reconnecting, so cancelReconnect or
                        // logout in between ends the chain. A pending timer is replaced, so at
                        // most one retry is queued. The next try comes after 30000 ms (30 seconds)
                        // on the Timer's own thread.
                        if (reconnecting) {
                            Log.d("NMService", "Reconnected failed...");
                            if (reconnectTimer != null) {
                                reconnectTimer.cancel();
                            }

                            reconnectTimer = new Timer();
                            reconnectTimer.schedule(new ReconnectTask(NMService.this), 30000L);
                        }

                        releaseWakeLock();
                    }
                }

                @Override
                public void onSuccess(Integer value) {
                    Log.d("NMService", "Reconnected successfully, setting reconnecting to false.");
                    cancelReconnect();

                    // Counts successful reconnects for the log only.
                    ++reconnectCount;
                    Log.d("NMService", "Reconnect count is " + reconnectCount);

                    // broadcast connected
                    Intent intent = new Intent("com.novell.messenger.android.CONNECTED");
                    localBroadcastManager.sendBroadcast(intent);
                    restoreConversations();

                    // Passing the reconnect flag makes an automatic reconnect restore the last
                    // status instead of applying the default one.
                    applyPreferences(reconnect);
                }
            });
        }
    }

    /**
     * Starts auto login process if the last account was online and has a stored password
     */
    private void autoLogin(boolean reconnect) {
        AccountSettings account = database.getLastAccount();
        if (account != null) {
            // try to find contact with the same ID
            int contactId = database.getActiveContactId();
            Contact contact = database.findContactByAccount(contactId, account.getId());

            // Presence 1 is offline, so a user who went offline last time stays offline after a
            // restart.
            if (contact == null || contact.getPresence() == 1) {
                // no stored contact, or stored status was offline
                return;
            }

            String password = account.getPassword();
            if (password == null || password.length() <= 0) {
                // no password cached
                return;
            }

            Log.d("NMService", "Auto login, reconnect is " + reconnect);

            // Must be set before doReconnect, which only releases the wake lock and returns while
            // loggedIn is false.
            loggedIn = true;

            synchronized (accountLock) {
                // Replaces the shared reference. logout later resets this same object in place.
                currentAccount = account;
            }

            // perform login
            doReconnect(reconnect);
        }
    }

    private Conference findConferenceByContact(String userDn) {
        Conference result = null;
        com.novell.messenger.Contact firstParticipant = null;
        com.novell.messenger.Contact secondParticipant = null;

        // Only open one-to-one conferences are considered. The DN may be at index 0 or 1 and is
        // compared case-insensitively.
        for (Conference conference : conferences.values()) {
            // only want open one-to-one conferences
            if (conference.isOpen() && isOneToOne(conference)) {
                firstParticipant = conference.getParticipant(0);
                secondParticipant = conference.getParticipant(1);
                if (firstParticipant.getDn().equalsIgnoreCase(userDn) || secondParticipant.getDn().equalsIgnoreCase(userDn)) {
                    result = conference;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets the current account Id
     * @return Current account Id
     */
    public static long getAccountId() {
        return currentAccount.getId();
    }
    
    /**
     * Gets current account
     * @return Current account
     */
    public static AccountSettings getAccount() {
        // Returns the shared instance itself, read without accountLock.
        return currentAccount;
    }
    
    /**
     * Refreshes the contact list
     */
    private void refreshContacts() {
        // update contacts
        ContactGroup rootGroup = session.getRootGroup();

        // No need to clear the contact cache, just add or update to it.
        contactTree = new ContactList();

        for (int i = 0; i < rootGroup.getContactCount(); ++i) {
            com.novell.messenger.Contact contact = rootGroup.getContact(i);
            if (contact != null) {
                // save contact in the database
                int id = database.saveContact(contact.getDn(), contact.getDisplayName(), contact.getPresence(), contact.getStatusText());

                // add contact to the list
                Contact newContact = contactCache.get(contact.getDn());
                if (newContact == null) {
                    newContact = new Contact();
                    newContact.setDistinguishedName(contact.getDn());
                    contactCache.put(newContact.getDistinguishedName(), newContact);
                }
                newContact.setId(id);
                newContact.setDisplayName(contact.getDisplayName());
                newContact.setPresence(contact.getPresence());
                newContact.setStatusText(contact.getStatusText());
                contactTree.addContact(newContact);
            }
        }
        for (int i = 0; i < rootGroup.getGroupCount(); ++i) {
            ContactGroup group = rootGroup.getGroup(i);
            ContactList.ContactGroup newGroup = new ContactList.ContactGroup();
            newGroup.setName(group.getName());
            newGroup.setEnabled(group.isEnabled());
            contactTree.addGroup(newGroup);

            for (int j = 0; j < group.getContactCount(); ++j) {
                com.novell.messenger.Contact contact = group.getContact(j);
                if (contact != null) {
                    // save contact in the database
                    int id = database.saveContact(contact.getDn(), contact.getDisplayName(), contact.getPresence(), contact.getStatusText());

                    // add contact to the list
                    Contact newContact = contactCache.get(contact.getDn());
                    if (newContact == null) {
                        newContact = new Contact();
                        newContact.setDistinguishedName(contact.getDn());
                        contactCache.put(newContact.getDistinguishedName(), newContact);
                    }
                    newContact.setId(id);
                    newContact.setDisplayName(contact.getDisplayName());
                    newContact.setPresence(contact.getPresence());
                    newContact.setStatusText(contact.getStatusText());
                    newGroup.addContact(newContact);
                }
            }
        }
    }

    /**
     * Clears the history
     */
    private void clearHistory() {
        for (Conversation conversation : MessengerDatabase.getInstance(this).getConversations()) {
            // Each leave is only queued on the service thread, so the delete below always runs
            // before any of them.
            leaveConversation(conversation, null);
        }
        MessengerDatabase.getInstance(this).deleteAllHistory();

        Intent intent = new Intent("HISTORY_CHANGED");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the user agent
     * @return User agent string
     */
    private String getUserAgent() {
        String version = null;
        
        try {
            PackageManager manager = getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                version = "NMAndroid/" + info.versionName;
            } else {
                version = "NMAndroid/" + "0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = "NMAndroid/" + "0";
        }

        // Format is "NMAndroid/<versionName> (<model>; Android <release>; Build <display>)". The
        // version falls back to "0".
        return version + " (" + getDeviceName() + "; Android " + Build.VERSION.RELEASE + "; Build " + Build.DISPLAY + ")";
    }
    
    /**
     * Constructs a conversation instance from the conference
     * @param conference The Conference object to lookup
     * @return The conversationId of the conversation inserted into the database 
     */
    public int loadConference(Conference conference) {
        int conversationId = -1;
        Log.d("NMService", "loadConference");
        // don't load one to one conferences
        if (isOneToOne(conference)) {
            return conversationId;
        }
        String guid = NMService.normalizeId(conference.getId());
        conversationId  = database.findConversationIdByGuid(guid);
        // If its not already in the database create it 
        if( conversationId == -1 ) {
            conversationId = database.insertConversation(guid, ConversationType.ConversationTypeGroup.ordinal(), true, true, -1);
        }
        // Only a positive id counts as a stored conversation.
        if (conversationId > 0) {
            Conversation conversation = database.getConversation(conversationId);
            
            // set conversation to active so we can use it for sending and receiving messages
            if (!conversation.isActive()) {
                database.setConversationActive(conversation.getId(), true, true);
            }
            // we have a conversationId so we can create the participants and invitees
            // for the conference
            Log.d("NMService", "loadConference: updating invitees in the conference");
            // Invitees are stored with flags (false, true) and participants with (true, false).
            // Members the session cannot find are skipped.
            int inviteeCount = conference.getInviteeCount();
            for (int i = 0; i < inviteeCount; i++) {
                com.novell.messenger.Contact invitee = conference.getInvitee(i);
                com.novell.messenger.Contact contact = null;
                try {
                    if (session != null) {
                        contact = session.findContact(invitee.getDn());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                // check if the contact already exists in our participants
                if (contact != null) {
                    int localContactId = database.findContactIdByDn(invitee.getDn());
                    if (localContactId == -1) {
                        localContactId = database.saveContact(invitee.getDn(), getContactDisplayName(contact), invitee.getPresence(), invitee.getStatusText());
                    }
                    if (localContactId != -1) {
                        database.addParticipant(conversation.getId(), localContactId, false, true);
                    }
                } 
            }
            Log.d("NMService", "loadConference: updating participants in the conference");
            // and create any participants in the conference
            int participantCount = conference.getParticipantCount();
            for (int i = 0; i < participantCount; i++) {
                com.novell.messenger.Contact participant = conference.getParticipant(i);
                com.novell.messenger.Contact contact = null;
                try {
                    if (session != null) {
                        contact = session.findContact(participant.getDn());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                // check if the contact already exists in our contacts
                if (contact != null) {
                    int localContactId = database.findContactIdByDn(participant.getDn());
                    if (localContactId == -1) {
                        localContactId = database.saveContact(contact.getDn(), getContactDisplayName(contact), contact.getPresence(), contact.getStatusText());
                    }
                    if (localContactId != -1) {
                        database.addParticipant(conversation.getId(), localContactId, true, false);
                    }
                } 
            }
        }
        return conversationId;
    }
    
    protected String getContactDisplayName(com.novell.messenger.Contact modelContact) {
        return buildDisplayName(modelContact.getCommonName(), modelContact.getGivenName(), modelContact.getSurname(), modelContact.getFallbackName());
    }
    
    /**
     * Sync the current conferences with the server. Loads the conf into the database and adds it to the
     * internal list of conferences
     */
    public void syncConferences() {
        for (Conference conference : session.getConferences()) {
            // Local conferences are skipped. registerConference normalizes the raw id.
            if (!conference.isLocal()) {
                registerConference(conference.getId(), conference);
                loadConference(conference);
            }    
        }
    }
    
    public void sendSettingChange(final int settingType)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessengerSession current = NMService.this.session;
                try {
                    if (current != null) {
                        // Types 1 to 4 refresh the contact list, display names, groups or
                        // presence; only type 1 also rebuilds the local tree. Any other value
                        // still sends SETTINGS_CHANGED.
                        switch (settingType) {
                            case 1: 
                                session.refreshContactList();
                                refreshContacts();
                                break;
                            case 2: 
                                session.refreshDisplayNames();
                                break;
                            case 3: 
                                session.refreshGroups();
                                break;
                            case 4: 
                                session.refreshPresence();
                                break;
                        }
                        Intent intent = new Intent("SETTINGS_CHANGED");
                        intent.putExtra("type", settingType);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } catch (ProtocolException e) {
                    Log.e("NMService", "Failed to get new contact list.", e);
                }
            }
            
        };
        handler.post(runnable);
    }
    
    /**
     * Sets the status of the currently logged in user
     * @param status New status
     * @param customMessage Custom message to set
     * @param description Status description
     * @param callback Service result callback
     */
    public void setStatus(final int status, final String customMessage, final String description, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    int rc;
                    // update settings with manually set value to local database.
                    database.updateContactStatus(session.getUserDn(), status, customMessage);

                    rc = session.setPresence(status, customMessage, description);

                    if (rc == 0) {
                        notifyResult(callback, null);
                    } else {
                        notifyError(callback, rc, null);
                    }
                } else {
                    notifyError(callback, 53582, null);
                }
            }
        };
        handler.post(runnable);
    }
    
    
    public void setConferenceFlag(final long conversationId, final boolean typing) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Conversation conversation = database.getConversation(conversationId);
                if (conversation != null) {
                    Conference conference = getConference(conversation.getGuid());
                    if (conference != null && conference.isOpen()) {
                        conference.setFlagged(typing);
                    }
                }
            }
        };
        handler.post(runnable);
        
    }
    
    /**
     * Updates a status item
     * @param oldItem Old status item
     * @param newItem New status item
     * @param callback Service result callback
     */
    public void updateStatusItem(final StatusItem oldItem, final StatusItem newItem, final ResultCallback<Void> callback) {
        // The presence list is built on the caller's thread before the task runs. item stays null
        // when no entry matches oldItem.
        final List<StatusItem> list = getPresenceList();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int rc;

                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                StatusItem item = null;

                for (StatusItem existingItem : list) {
                    if (AvatarHelper.matches(existingItem, oldItem)) {
                        item = existingItem;
                        break;
                    }
                }
                rc = session.updateStatusItem(item, newItem.getCode(), newItem.getText(), newItem.getMessage());

                if (rc == 0) {
                    notifyResult(callback, null);
                } else {
                    notifyError(callback, rc, null);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Removes a status item
     * @param item Status item to remove
     * @param callback Service result callback
     */
    public void removeStatusItem(final StatusItem item, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                int rc = session.removeStatusItem(item);

                if (rc == 0) {
                    notifyResult(callback, null);
                } else {
                    notifyError(callback, rc, null);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Sets session instance
     * @param session The session instance
     */
    public synchronized void setSession(MessengerSession session) {
        // Synchronized like login, so a disconnect task that clears the session waits until a
        // running login returns.
        this.session = session;
    }
    
    /**
     * Shows contact by flagging it on the server
     * @param contact Contact to show
     */
    public void showContact(Contact contact) {
        // The own user is never flagged; hideContact has no such check.
        if (! isCurrentUser(contact.getDistinguishedName())) {
            setContactFlagged(contact, true);
        }
    }


    /**
     * Adds contact to group
     * @param contact Contact to add
     * @param groupName Group name
     * @param callback Service result callback
     */
    public void addContactToGroup(final Contact contact, final String groupName, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                } else {
                    // locate group
                    ContactGroup rootGroup = session.getRootGroup();
                    ContactGroup group = rootGroup;
                    // An empty or null name means the root group; otherwise the first child group
                    // with exactly that name is used. 53540 reports a missing group.
                    if (groupName != null && groupName.length() != 0) {
                        group = null;

                        int groupCount = rootGroup.getGroupCount();
                        for (int i = 0; i < groupCount; i++) {
                            ContactGroup item = rootGroup.getGroup(i);
                            if (item.getName().equals(groupName)) {
                                group = item;
                                break;
                            }
                        }
                    }

                    if (group == null) {
                        notifyError(callback, 53540, null);
                    } else {
                        try {
                            com.novell.messenger.Contact modelContact = session.findContact(contact.getDistinguishedName());
                            if (modelContact != null) {
                                int rc = group.addMember(modelContact);
                                if (rc == 0) {
                                    int contactId = database.saveContact(modelContact.getDn(), getContactDisplayName(modelContact), modelContact.getPresence(), modelContact.getStatusText());
                                    // The caller's contact object takes the new local id before it
                                    // goes into the tree.
                                    contact.setId(contactId);

                                    // update contact tree
                                    updateContactTree(contact, groupName);
                                    
                                    notifyResult(callback, null);
                                } else {
                                    notifyError(callback, rc, null);
                                }
                            }
                        } catch (ProtocolException e) {
                            notifyError(callback, -1, e);
                        }
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Invites a user to a conversation
     * @param conversation Conversation object representing this conversation
     * @param user Contact to invite
     * @param callback Service result callback
     */
    public void inviteToConversation(final Conversation conversation, final Contact user, final ResultCallback<Integer> callback) {
        Log.d("NMService", "inviteToConversation called, calling a service thread");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    notifyResult(callback, inviteUser(conversation, user));
                } catch (ServiceException e) {
                    notifyError(callback, e.getErrorCode(), e);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Leaves a conversation
     * @param conversation Conversation to leave
     * @param callback Service result callback
     */
    public void leaveConversation(final Conversation conversation, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                // hide the conversation
                MessengerDatabase.getInstance(NMService.this).hideConversation(conversation.getId());
                // Group conversations are deleted with their messages; others are only hidden.
                if (conversation.isGroup()) {
                    // remove conversation and corresponding messages.
                    MessengerDatabase.getInstance(NMService.this).deleteConversation(conversation.getId());
                }

                Conference conference = getConference(conversation.getGuid());
                if (conference != null) {
                    // The callback receives rc, and the conference is unregistered afterwards
                    // whatever rc is.
                    int rc = conference.leave();
                    if (rc == 0) {
                        notifyResult(callback, null);
                    } else {
                        notifyError(callback, rc, null);
                    }

                    // remove conversation from list after leaving the conference.
                    unregisterConference(conversation.getGuid());
                } else {
                    notifyError(callback, 53547, null);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Deletes a message from the database
     * @param message Message to delete
     */
    public void deleteMessage(final Message message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                database.deleteMessage(message);
            }
        };
        handler.post(runnable);
    }

    /**
     * Notifies interested client of an error
     * @param callback Interested callback
     * @param rc Service result
     * @param e Exception
     * @param <T> Interested template
     */
    protected <T> void notifyError(final ResultCallback<T> callback, final int rc, final Exception e) {
        // Callbacks run on callbackHandler, which onCreate builds on the main thread. A null
        // callback is ignored.
        if (callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onError(rc, e);
                }
            };
            callbackHandler.post(runnable);
        }
    }

    /**
     * Notifies interested client with result
     * @param callback Interested callback
     * @param value Return value
     * @param <T> Interested template
     */
    protected <T> void notifyResult(final ResultCallback<T> callback, final T value) {
        if (callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(value);
                }
            };
            callbackHandler.post(runnable);
        }
    }
    
    
    /**
     * Notifies interested client that there was a service error
     * @param callback Interested callback
     * @param rc Service result
     * @param e Exception
     * @param <T> Interested template
     */
    protected <T> void notifyServiceError(final ServiceCallback<T> callback, final int rc, final Exception e) {
        if (callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onError(rc, e);
                }
            };
            callbackHandler.post(runnable);
        }
    }

    
    /**
     * Notifies interested client with result
     * @param callback Interested callback
     * @param value Return value
     * @param <T> Interested template
     */
    protected <T> void notifyServiceResult(final ServiceCallback<T> callback, final T value) {
        if (callback != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(value);
                }
            };
            callbackHandler.post(runnable);
        }
    }

    
    /**
     * Modifies group enable value
     * @param group Contact group to modify
     * @param enabled Flag indicating enabled
     */
    public void setGroupExpanded(final ContactList.ContactGroup group, final boolean enabled) {
        // The local group changes at once on the caller's thread. The server group changes only
        // when its state differs.
        group.setEnabled(enabled);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    ContactGroup sessionGroup = session.getGroupByName(group.getName());
                    if (sessionGroup != null && enabled != sessionGroup.isEnabled()) {
                        sessionGroup.setEnabled(enabled);
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Posts runnable to the service handler thread
     * @param runnable Runnable to queue
     */
    protected void postTask(Runnable runnable) {
        // Tasks are dropped while no handler exists.
        if (handler != null) {
            handler.post(runnable);
        }
    }
    

    /**
     * Posts runnable to the service handler thread after a delay
     * @param runnable Runnable to queue
     * @param delayMillis Delay in milliseconds
     */
    protected void postTaskDelayed(Runnable runnable, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }
    
    /**
     * Process join event. Adds participant to conference in the DB.
     * @param guid The conference ID to handle join event
     * @param fromId The local contact ID joining the conference
     */
    protected synchronized void handleJoin(String guid, int fromId) {
        Log.d("NMService", "handleJoin(): contactId: " + fromId);

        Contact fromContact = database.getContactById(fromId);
        if (fromContact != null) {
            // the guid is not normalized for group chat.
            int convId = database.findConversationIdByGuid(guid);
            // One 500 ms wait gives a conversation that is still being created time to appear.
            // After that, server conferences are synced, and if the guid is still unknown the
            // event is dropped. The calling thread sleeps while holding this object's lock, which
            // also blocks login and createConversation.
            if (convId == -1) {
                // wait briefly in case the conversation is still being created
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                convId = database.findConversationIdByGuid(guid);
                Log.d("NMService", "handleJoin(): conversationId: " + convId);
            }
            // still not found, so load the conferences running on the server into the database.
            if (convId == -1) {
                Log.d("NMService", "Could not find a conversation so will create new ones.");
                syncConferences();
                convId = database.findConversationIdByGuid(guid);
                Log.d("NMService", "handleJoin(): conversationId: " + convId);
            }
            if (convId > 0) {
                // we have the conversation in the db so we add the participant to it and notify the UI
                database.addParticipant(convId, fromId, true, false);
                
                // Insert join message
                long time = System.currentTimeMillis();
                Message message = new Message(convId, fromId, "", time, MessageType.JoinEvent);
                long messageId = database.saveMessage(message, false, MessageType.JoinEvent);
                
                // Both broadcasts go out only while in the foreground. The participant row and
                // join message are saved either way.
                if (isForeground()) {
                    Intent intent = new Intent("com.novell.messenger.android.JOINED");
                    intent.putExtra("guid", guid);
                    intent.putExtra("userDn", fromContact.getDistinguishedName());
                    intent.putExtra("conversationId", convId);
                    Log.d("NMService", "Joined received newConversationId: " + convId);
                    localBroadcastManager.sendBroadcast(intent);
                }
                
                if (isForeground()) {
                    Intent intent = new Intent("com.novell.messenger.android.MESSAGE_RECEIVED");
                    intent.putExtra("conversationId", convId);
                    intent.putExtra("messageId", messageId);
                    intent.putExtra("messageText", "");
                    intent.putExtra("timeStamp", time);
                    intent.putExtra("fromId",fromId);
                    intent.putExtra("type", MessageType.JoinEvent.ordinal());
                    Log.d("NMService", "Message received conversationID: " + convId);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    public void handleInvite(String guid, int fromId, int convId) {
        Log.d("NMService", "handleInvite");

        // restoreConversations passes the active contact id, so its invites take the
        // self-invitation branch and show the conversation name.
        boolean selfInvitation = database.getActiveContactId() == fromId;

        Contact fromContact = database.getContactById(fromId);

        if (fromContact != null) {
            String messageText = getResources().getString(R.string.default_invite_message);
            String contactName = fromContact.getDisplayName();
            if (selfInvitation) // self-invitation. Use group name instead
            {
                contactName = AvatarHelper.truncate(database.getConversationTitle(convId), 256);
            }
            // In the foreground the user gets a broadcast and a sound; otherwise a status bar
            // notification.
            if (isForeground()) {
                Intent intent = new Intent("com.novell.messenger.android.INVITED");
                intent.putExtra("guid", guid);
                intent.putExtra("messageText", messageText);
                intent.putExtra("userDn", fromContact.getDistinguishedName());
                intent.putExtra("userDisplayName", contactName);
                localBroadcastManager.sendBroadcast(intent);

                NotificationSounds.playMessage(getSessionState(), true, MessageType.InviteEvent);
            } else {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

                // route to messenger main activity
                Intent intent = new Intent(this, MessengerMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.novell.messenger.android.INVITED");
                intent.putExtra("guid", guid);
                intent.putExtra("messageText", messageText);
                intent.putExtra("userDn", fromContact.getDistinguishedName());
                intent.putExtra("userDisplayName", contactName);

                // PendingIntent ignores extras when matching, so the guid's hash as request code
                // keeps one PendingIntent per invitation, each with its own extras.
                PendingIntent pIntent = PendingIntent.getActivity(this, guid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_statusbar)
                        .setTicker(String.format(getResources().getString(R.string.invitation_from), contactName))
                        .setAutoCancel(true)
                        .setContentTitle(String.format(getResources().getString(R.string.invitation_from), contactName))
                        .setContentText(messageText)
                        .setContentIntent(pIntent)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

                mBuilder.setSound(NotificationSounds.uriFor(MessageType.InviteEvent, false));
                mBuilder.setVibrate(NotificationSounds.vibratePattern());

                // use guid as notification Tag so that an existing notification will be updated with the same GUID
                notificationManager.notify(guid, 1, mBuilder.build());
            }
        }
    }
    
    /**
     * Performs a contact search
     * @param filter Search filter
     * @param callback Service callback
     */
    public void searchContacts(final String filter, final ResultCallback<List<Contact>> callback) {
        Log.d("NMService", "searchForContacts started...");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                List<Contact> contacts = new ArrayList<Contact>();
                ContactSearch search = session.createSearch();
                if (search == null) {
                    notifyError(callback, 53544, null);
                } else {
                    // Polls every 100 ms while the state is 1, blocking the service thread for the
                    // whole search. Results are read only in state 2; any other final state
                    // reports success with an empty list.
                    search.start(filter, true);
                    int rc = search.getStatus();
                    if (rc != 0) {
                        notifyError(callback, rc, null);
                    } else {
                        SearchResults results = new SearchResults();

                        rc = search.fetch(results);
                        if (rc == 0) {
                            while (search.getState() == 1){
                                try {
                                    Log.d("NMService", "searchForContacts running... Search status is " + search.getState());
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {

                                }
                                rc = search.fetch(results);
                                if (rc != 0) {
                                    break;
                                }
                            } 
                            if(rc != 0)
                            {
                                notifyError(callback, rc, null);
                            }
                            else
                            {
                                Log.d("NMService", "searchForContacts done running. Search status is " + search.getState());
                                if (search.getState() == 2) {
                                    Enumeration<com.novell.messenger.Contact> e = results.elements();
                                    if (e != null) {
                                        while (e.hasMoreElements()) {
                                            com.novell.messenger.Contact modelContact = e.nextElement();
                                            Contact contact = contactCache.get(modelContact.getDn());
                                            if (contact == null) {
                                                contact = new Contact();
                                                // Hits not yet cached get id -1 and are cached by
                                                // DN, so later lookups reuse them.
                                                contact.setId(-1);
                                                contact.setDisplayName(getContactDisplayName(modelContact));
                                                contact.setPresence(modelContact.getPresence());
                                                contact.setStatusText(modelContact.getStatusText());
                                                contact.setDistinguishedName(modelContact.getDn());
                                                contactCache.put(contact.getDistinguishedName(), contact);
                                            }
    
                                            contacts.add(contact);
                                        }
                                    }
                                }
        
                                notifyResult(callback, contacts);
                            }
                        } else {
                            notifyError(callback, rc, null);
                        }
                    }
                }
            }
        };
        handler.post(runnable);
    }

    
    /**
     * Gets contact details for the corresponding DN
     * @param contactDn Contact Id to retrieve details for
     * @param callback Service callback
     */
    
    public void getContactDetails(final String contactDn, final ServiceCallback<SessionInfo> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyServiceError(callback, 53582, null);
                    return;
                }

                try {
                    com.novell.messenger.Contact contact = session.findContact(contactDn);
                    if (contact != null) {
                        notifyServiceResult(callback, new SessionInfo(contact));
                    } else {
                        // 53517 is returned when the session has no contact for the DN.
                        notifyServiceError(callback, 53517, null);
                    }
                } catch (ProtocolException e) {
                    notifyServiceError(callback, e.getErrorCode(), e);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Registers a conference into the list of conferences
     * @param guid Guid of the conference to register
     * @param conference Conference to register
     */
    protected void registerConference(String guid, Conference conference) {
        // The key is always normalized, so ids that differ only in the digits normalizeId replaces
        // share one entry.
        if (conferences != null) {
            // register under the normalized ID
            conferences.put(NMService.normalizeId(guid), conference);
        }
    }
    
    /**
     * Login the the messenger server
     * @param userName User name
     * @param password User password
     * @param dnKey User DN key
     * @param host Server address
     * @param port Server port
     * @param flag  User Flags
     * @param callback Callback
     */
    public void loginAsync(final String userName, final String password, final String dnKey, final String host,
                           final int port, final int flag, final ResultCallback<Integer> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // callback is called directly from the wrapper, so it must not be null.
                login(userName, password, dnKey, host, port, flag, new ServiceCallback<Integer>() {
                    @Override
                    public void onError(int rc, Exception error) {
                        callback.onError(rc, error);
                    }

                    @Override
                    public void onSuccess(Integer value) {
                        callback.onSuccess(value);
                    }
                });
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Adds a server certificate to the certificate store
     * @param certificate Certificate to accept
     */
    public void acceptCertificate(X509Certificate certificate) {
        // onCreate installed this store for every session through setCertificateStore.
        certificateManager.addCertificate(certificate);
    }
    

    /**
     * Reload preferences
     * @param reconnect True if reconnect triggered this event
     */
    public void applyPreferences(final boolean reconnect) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    // initial status is returned.
                    StatusItem status = AppPreferences.getInstance(NMService.this).getDefaultStatus();

                    // assume failure unless the presence is set below
                    int rc = -1;
                    int statusCode = status.getCode();
                    String statusText = status.getText();
                    // On protocol versions above 1 with a non-idle status, the server's presence
                    // is kept and only mirrored locally. rc stays -1, so no SETTINGS_CHANGED goes
                    // out. An idle status (5) falls through to the other branches.
                    if ((session.getVersion() > 1) && (session.getStatus() != 5)) {
                        statusCode = session.getStatus();
                        statusText = session.getStatusMessage();
                        // Save presence details from server
                        database.updateContactStatus(session.getUserDn(), statusCode, statusText);
                    } else if (reconnect) {
                        // restoreStatus posts its own update, and rc stays -1 here.
                        restoreStatus();
                    } else {
                        database.updateContactStatus(session.getUserDn(), statusCode, statusText);
                        rc = session.setPresence(status.getCode(), status.getText(), status.getMessage());
                    }
                    // update successfully.
                    if (rc == 0) {
                        // broadcast change
                        Intent intent = new Intent("SETTINGS_CHANGED");
                        intent.putExtra("type", 4);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
                // Releases the wake lock a reconnect may still hold, whatever happened above.
                releaseWakeLock();
            }
        };
        handler.post(runnable);
    }
    
    public boolean isCurrentUser(String distinguishedName) {
        boolean isCurrentUser = false;

        MessengerSession session = getSession();
        if (session != null) {
            if (session.getUserDn() != null) {
                // The compare is case-insensitive. The result is false without a session or a
                // known own DN.
                isCurrentUser = session.getUserDn().equalsIgnoreCase(distinguishedName);
            }
        }
        
        return isCurrentUser;
    }
    
    /**
     * Gets conference by the ID
     * @param guid Conference guid
     * @return Conference, null when not found
     */
    public Conference getConference(String guid) {
        // No normalization here. Callers must pass the normalized id that registerConference and
        // unregisterConference use as the key.
        return conferences.get(guid);
    }
    
    /**
     * Logout of the messenger server
     */
    public void logout() {
        if (session != null) {
            // Cleared at once so the receivers and doReconnect stop acting before the queued
            // logout runs.
            loggedIn = false;
            database.updateContactStatus(session.getUserDn(), 1, "");
            
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (session != null) {
                        reconnecting = false;

                        alarmManager.cancel(pingIntent);

                        Intent intent = new Intent("com.novell.messenger.android.DISCONNECTED");
                        localBroadcastManager.sendBroadcast(intent);
                        ServiceStatus.notifyStateChanged();

                        int rc = session.close();
                        if (rc != 0) {
                            Log.e("NMService", "Failed to logout, " + rc);
                        }
                    }

                    // The history policy is applied without a HISTORY_CHANGED broadcast.
                    updateHistory(false);

                    // reset account details after logout
                    synchronized (accountLock) {
                        // Resets the shared account in place, so holders of getAccount's instance
                        // see the cleared values.
                        currentAccount.reset();
                    }
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Adds a status item
     * @param item Status item to add
     * @param callback Service result callback
     */
    public void addStatusItem(final StatusItem item, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StatusItem added = null;

                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                try {
                    added = session.addStatusItem(item.getCode(), item.getText(), item.getMessage());
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }

                if (added != null) {
                    notifyResult(callback, null);
                } else {
                    // A ProtocolException and a null result both end with 53567.
                    notifyError(callback, 53567, null);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Hides contact by unflagging it on the server
     * @param contact Contact to hide
     */
    public void hideContact(Contact contact) {
        setContactFlagged(contact, false);
    }
    
    /**
     * Removes contact from a group
     * @param contact Contact to remove
     * @param groupName Group name, the root group when empty
     * @param callback Service result callback
     */
    public void removeContactFromGroup(final Contact contact, final String groupName, final ResultCallback<Void> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }

                ContactGroup group = null;
                int rc = 53540;

                group = session.getRootGroup();
                if(group != null)
                {
                    // An empty name means the root group. A missing named group leaves rc at
                    // 53540.
                    if (groupName != null && groupName.length() != 0) {
                        group = findGroupByName(group, groupName);
                    }
                }
                if (group != null) {
                    rc = removeFromGroup(contact.getDistinguishedName(), group);
                }

                if (rc == 0) {
                    notifyResult(callback, null);
                } else {
                    notifyError(callback, rc, null);
                }
            }
        };
        
        handler.post(runnable);
    }
    
    /**
     * Sends message
     * @param message Message to send
     */
    public void sendMessage(final Message message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    Conversation conversation = database.getConversation(message.getConversationId());
                    if (conversation == null) {
                        Log.e("NMService", "Error: send message failed. Unable to find conversation.");
                        // Every failure path saves the message as ErrorMessageNotSent, so it stays
                        // in the conversation marked as unsent.
                        database.saveMessage(message, false, MessageType.ErrorMessageNotSent);
                    } else {
                        Conference conference = null;
                        boolean twoWay = false;
                        // A two-way conversation reuses an open one-to-one conference with its
                        // first participant, or creates one with that participant. A group
                        // conversation needs a conference registered under its guid.
                        if (conversation.getType() == ConversationType.ConversationTypeTwoWay.ordinal()) {
                            Contact participant =  database.getContactForConversation(conversation.getId());
                            conference = findConferenceByContact(participant.getDistinguishedName());
                            if (conference == null) {
                                conference = session.getOrCreateConference();
                                int rc = conference.addUser(participant.getDistinguishedName());

                                if (rc != 0) {
                                    // add user failed, bail out
                                    Log.e("NMService", "Error: failed to add recipient to conference, message not sent.");
                                    database.saveMessage(message, false, MessageType.ErrorMessageNotSent);
                                    return;
                                }
                            }
                            twoWay = true;
                        } else {
                            conference = getConference(conversation.getGuid());
                        }

                        if (conference == null) {
                            Log.e("NMService", "Error: conference was null. Message not sent.");
                            database.saveMessage(message, false, MessageType.ErrorMessageNotSent);
                        } else {
                            com.novell.messenger.Message msg = conference.createMessage();
                            msg.send(message.getText(), 1);
                            if (msg.getResult() == 0) {
                                if (twoWay) {
                                    // After a successful send, the conversation takes the
                                    // conference's normalized id as its guid, which links later
                                    // events to it.
                                    database.setConversationGuid(NMService.normalizeId(conference.getId()), message.getConversationId());
                                }
                                // The lookup uses the raw id while registerConference stores the
                                // normalized one, so registering again only overwrites the same
                                // entry.
                                if (getConference(conference.getId()) == null) {
                                    registerConference(conference.getId(), conference);
                                }
                                database.saveMessage(message, false, MessageType.Normal);
                            } else {
                                Log.e("NMService", "Error: conference returned error sending message: " + String.valueOf(message));
                                database.saveMessage(message, false, MessageType.ErrorMessageNotSent);
                            }
                        }
                    }
                } else {
                    Log.e("NMService", "Error: nmuser is null cannot send message: " + String.valueOf(message));
                    database.saveMessage(message, false, MessageType.ErrorMessageNotSent);
                }
            }
        };
        handler.post(runnable);
    }
    
    /**
     * Joins an existing conversation
     * @param conferenceId Conference ID to join
     * @param callback Service result callback
     */
    public void joinConversation(final String conferenceId, final ResultCallback<Conversation> callback) {
        Log.d("NMService", "joinConversation called");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null)
                    notifyError(callback, 53582, null);
                else {
                    Conference conference = getConference(conferenceId);
                    if (conference != null) {
                        int rc = conference.join();
                        if (rc == 0) {
                            // First try to lookup the conversation
                            int convId = database.findConversationIdByGuid(conferenceId);
                            if (convId == -1){
                                // we don't have a conversation so we create a new one
                                convId = database.insertConversation(conferenceId, ConversationType.ConversationTypeGroup.ordinal(), true, true, -1);
                            }
                            // Members are handled as in loadConference: invitees get (false, true)
                            // and participants get (true, false).
                            if (convId > 0) {
                                Conversation conversation = database.getConversation(convId);
                                if (conversation != null) {
                                    Log.d("NMService", "JoinConversation: updating invitees in the conference");
                                    int inviteeCount = conference.getInviteeCount();
                                    for (int i = 0; i < inviteeCount; i++) {
                                        com.novell.messenger.Contact invitee = conference.getInvitee(i);
                                        com.novell.messenger.Contact contact = null;
                                        try {
                                            if (session != null) {
                                                contact = session.findContact(invitee.getDn());
                                            }
                                        } catch (ProtocolException e) {
                                            e.printStackTrace();
                                        }
                                        if (contact != null) {
                                            // check if the contact already exists in our participants
                                            int localContactId = database.findContactIdByDn(invitee.getDn());
                                            if (localContactId == -1) {
                                                localContactId = database.saveContact(invitee.getDn(), getContactDisplayName(contact), invitee.getPresence(), invitee.getStatusText());
                                            }
                                            if (localContactId != -1) {
                                                database.addParticipant(conversation.getId(), localContactId, false, true);
                                            }
                                        }
                                    }
                                    Log.d("NMService", "JoinConversation: updating participants in the conference");
                                    // and create any participants in the conference
                                    int participantCount = conference.getParticipantCount();
                                    for (int i = 0; i < participantCount; i++) {
                                        com.novell.messenger.Contact participant = conference.getParticipant(i);
                                        com.novell.messenger.Contact contact = null;
                                        try {
                                            if (session != null) {
                                                contact = session.findContact(participant.getDn());
                                            }
                                        } catch (ProtocolException e) {
                                            e.printStackTrace();
                                        }
                                        if (contact != null) {
                                            // check if the contact already exists in our participants
                                            int localContactId = database.findContactIdByDn(participant.getDn());
                                            if (localContactId == -1) {
                                                localContactId = database.saveContact(contact.getDn(), getContactDisplayName(contact), contact.getPresence(), contact.getStatusText());
                                            }
                                            if (localContactId != -1) {
                                                database.addParticipant(conversation.getId(), localContactId, true, false);
                                            }
                                        }
                                    }
                                    notifyResult(callback, conversation);
                                } else {
                                    notifyError(callback, rc, null);
                                }
                            } else {
                                notifyError(callback, rc, null);
                            }
                        } else {
                            notifyError(callback, rc, null);
                        }
                    } else {
                        notifyError(callback, 53547, null);
                    }
                }
            }
        };
        handler.post(runnable);
    }
    
    public void setInForeground(boolean value) {
        foreground = value;
    }
    
    public void reloadPreferences() {
        applyPreferences(false);
    }
    
    /**
     * Closes a conference
     * @param conferenceId Conference ID to close
     * @param callback Service result callback
     */
    public void closeConference(final String conferenceId, final ResultCallback<Conversation> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    notifyError(callback, 53582, null);
                    return;
                }
                Conference conference = getConference(conferenceId);
                if (conference != null) {
                    // The conference is unregistered after close whatever rc is.
                    int rc = conference.close();
                    if (rc == 0) {
                        notifyResult(callback, null);
                    } else {
                        notifyError(callback, rc, null);
                    }

                    unregisterConference(conferenceId);
                } else {
                    notifyError(callback, 53547, null);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Drops the session and contact tree after a disconnect
     * @param skipReconnect True to skip the reconnect attempt
     */
    protected void handleDisconnect(final boolean skipReconnect) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the service thread. The session, tree and ping alarm are dropped before
                // any reconnect starts.
                setSession(null);
                contactTree = new ContactList();
                alarmManager.cancel(pingIntent);
                ServiceStatus.notifyStateChanged();
                if (!skipReconnect) {
                    reconnect();
                }
            }
        };
        postTask(runnable);
    }
    
    /**
     * Gets whether a contact is online
     * @param userDn Distinguished name of the user to check for
     */
    public boolean isContactOnline(String userDn) {
        com.novell.messenger.Contact modelContact;

        if (session != null) {
            // An unknown DN counts as offline.
            modelContact = session.lookupContact(userDn);

            if (modelContact != null) {
                return modelContact.isOnline();
            }
        }

        return false;
    }
    
    /**
     * Shows an invitation for each active conversation of the current contact
     */
    public void restoreConversations() {
        int contactId = database.getActiveContactId();

        // Each active conversation is announced as an invite from the own contact, so handleInvite
        // shows the conversation name.
        for (Conversation conversation : database.getActiveConversations(contactId)) {
            Log.d("NMService", "Found active conversationid: " + conversation.getId());

            handleInvite(conversation.getGuid(), contactId, conversation.getId());
        }
    }
    
    public ContactList getContactTree() {
        return contactTree;
    }
    
    /**
     * Unregisters the conference from the list of conferences
     * @param guid Conference GUID to remove
     */
    protected void unregisterConference(String guid) {
        if (conferences != null) {
             conferences.remove(NMService.normalizeId(guid));
         }
    }
    
    /**
     * Obtains the session status
     * @return Session status, -1 without a session
     */
    public int getSessionState() {
        return (session == null) ? -1 : session.getStatus();
    }
    
    protected Contact getCachedContact(String distinguishedName) {
        return contactCache.get(distinguishedName);
    }
    
    /**
     * Gets the current status message
     * @return Status message, empty if none
     */
    public String getStatusMessage() {
        String result = "";

        if (session != null) {
            result = session.getStatusMessage();
            if (result == null) {
                result = "";
            }
        }

        return result;
    }
    
    /**
     * Determines whether the conference exists
     * @param conferenceId Conference ID to check for existence
     * @return True if it exists, otherwise false
     */
    public boolean hasConference(String conferenceId) {
        return getConference(conferenceId) != null;
    }
    
    /**
     * Gets current presence list
     * @return Presence list instance
     */
    public List<StatusItem> getPresenceList() {
        // Worked example: server entries [X, Y] with neither busy nor away give [available(2),
        // away(4), busy(3), X, Y, offline(1)]. Busy and away are skipped when AvatarHelper.matches
        // finds them already; available and offline are always added.
        List<StatusItem> list = new ArrayList<StatusItem>();
        StatusItem item;

        if (session != null) {
            Enumeration<StatusItem> e = session.getPresenceEntries(); 
            while (e.hasMoreElements()) {
                list.add(e.nextElement());
            }
        }

        // busy
        item = new StatusItem(3, getResources().getString(R.string.busy), null);
        if (!containsPresence(list, item))
            list.add(0, item);

        // away
        item = new StatusItem(4, getResources().getString(R.string.away), null);
        if (!containsPresence(list, item))
            list.add(0, item);
        // available
        item = new StatusItem(2, "", null);
        list.add(0, item);
        // offline
        item = new StatusItem(1, "", null);
        list.add(item);

        return list;
    }

    /**
     * Only the server entries, without the built-in ones.
     */
    public List<StatusItem> getRawPresenceList() {
        List<StatusItem> list = new ArrayList<StatusItem>();

        if (session != null){
            Enumeration<StatusItem> e = session.getPresenceEntries();
            while (e.hasMoreElements()) {
                list.add(e.nextElement());
            }
        }

        return list;
    }

    
    /**
     * Checks if the user is connected to the server
     * @return True if logged in
     */
    public boolean isConnected() {
        boolean connected = false;

        if (session != null) {
            // the session must be logged in and the service must consider itself logged in
            connected = session.isLoggedIn() && loggedIn;
        }

        return connected;
    }

    
    /**
     * Determines whether login is in process
     * @return True if logging in, otherwise false
     */
    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Determines whether the app allows saving password
     * @return true if allowed
     */
    public boolean canSavePassword() {
        return session != null && session.isSavePasswordAllowed();
    }

    /**
     * Determines whether the app allows removing history
     * @return true if allowed
     */
    public boolean canRemoveHistory() {
        return session != null && session.isRemoveHistoryAllowed();
    }

    /**
     * Determines whether client is reconnecting
     * @return True if reconnecting, otherwise false
     */
    public boolean isReconnecting() {
        return reconnecting;
    }
    
    /**
     * Cancels reconnect attempts
     */
    public void cancelReconnect() {
        // Timer.cancel stops future runs but not one already executing.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        reconnecting = false;
        releaseWakeLock();
    }

    /**
     * Gets the binder for the service
     * @param intent Intent instance
     * @return Binder instance
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("NMService", "onBind() called");

        return binder;
    }

    /**
     * Initializes the service
     */
    @Override
    public void onCreate() {
        Log.d("NMService", "onCreate() called");

        // All session work runs on this background-priority thread.
        HandlerThread handlerThread = new HandlerThread("ServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        handler = new ServiceHandler(handlerThread);
        callbackHandler = new Handler();
        
        database = MessengerDatabase.getInstance(this);
        preferences = AppPreferences.getInstance(this);

        NotificationSounds.init(this);

        conferences = new HashMap<String, Conference>();
        contactCache = new HashMap<String, Contact>();

        // Listen for network changes and screen state changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        networkReceiver = new NetworkStateReceiver();
        // Receivers registered without a handler get broadcasts on the main thread, which is why
        // they post session work to handler.
        registerReceiver(networkReceiver, filter);

        // listen for ping
        filter = new IntentFilter("com.novell.messenger.android.SEND_PING");
        pingReceiver = new PingReceiver();
        // pingReceiver is registered a second time below for DELETE_HISTORY, so both actions reach
        // PingReceiver.onReceive.
        registerReceiver(pingReceiver, filter);

        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Same request code as historyIntent but a different action, so the two PendingIntents
        // stay distinct.
        pingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.novell.messenger.android.SEND_PING"), 0);

        filter = new IntentFilter("com.novell.messenger.android.DELETE_HISTORY");
        registerReceiver(pingReceiver, filter);
        historyIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.novell.messenger.android.DELETE_HISTORY"), 0);
        // History cleanup fires at once when the service is created and then every 24 hours
        // (86400000 ms).
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    AlarmManager.INTERVAL_DAY, historyIntent);

        certificateManager = new KeyStoreCertificateStore(this);
        MessengerSession.setCertificateStore(certificateManager);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // listen for newly applied configuration
        configReceiver = new ConfigReceiver(this);
        IntentFilter filterApk = new IntentFilter("com.novell.messenger.android.NEW_CONFIG_APPLIED");
        localBroadcastManager.registerReceiver(configReceiver, filterApk);

    }

    /**
     * Destroys the service
     */
    @Override
    public void onDestroy() {
        Log.d("NMService", "onDestroy() called");

        // Quitting the looper drops tasks still queued.
        handler.quitLooper();
        unregisterReceiver(networkReceiver);
        unregisterReceiver(pingReceiver);

        localBroadcastManager.unregisterReceiver(configReceiver);

        alarmManager.cancel(historyIntent);
        alarmManager.cancel(pingIntent);

        NotificationSounds.release();
        // A pending reconnect retry and the wake lock end with the service.
        cancelReconnect();

        ServiceStatus.notifyStopped();
    }

    /**
     * Starts the service
     * @param intent Intent instance if available
     * @param flags Flags from whoever started the service
     * @param startId Start ID
     * @return How the service will be activated
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("NMService", "onStartCommand() called, flags are " + flags);

        handleIntent(intent);

        if (! loggedIn) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A null intent means the system restarted the service. autoLogin then treats
                    // the login as a reconnect and restores the last status.
                    autoLogin(intent == null);
                }
            };
            handler.post(runnable);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    /**
     * Cancels login operation
     */
    public void cancelConnect() {
        Log.d("NMService", "Canceling connect...");
        synchronized (counterLock) {
            // Makes any in-flight login stale so it discards its result. Clearing loggedIn stops
            // doReconnect and the receivers.
            ++loginCounter;
        }

        loggedIn = false;
        cancelReconnect();
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Gets the messenger session instance
     * @return Messenger session instance
     */
    public MessengerSession getSession() {
        return session;
    }

    /**
     * Marks connection as disconnected
     */
    protected void markDisconnected() {
        loggedIn = false;
        // Presence 1 marks the own contact offline locally before the reconnect.
        database.updateContactStatus(session.getUserDn(), 1, "");
        handleDisconnect(false);
    }

    /**
     * Handler running on the service thread
     */
    private static final class ServiceHandler extends Handler {
        private HandlerThread thread;

        public ServiceHandler(HandlerThread thread) {
            // The thread is kept so quitLooper can stop it. The class is static, so it holds no
            // reference to the service.
            super(thread.getLooper());
            this.thread = thread;
        }

        public void quitLooper() {
            thread.quit();
        }
    }

    /**
     * Thread runner class used when to attempt reconnects
     */
    private static class ReconnectRunnable implements Runnable {
        // hold on to service
        private NMService service;

        public ReconnectRunnable(NMService service) {
            this.service = service;
        }

        /**
         * Run the reconnect attempt
         */
        @Override
        public void run() {
            // Posted to handler, so this reconnect runs on the service thread.
            service.reconnect();
        }
    }

    /**
     * Reconnect task... purpose is to spawn a reconnect after the timer expires
     */
    private static class ReconnectTask extends TimerTask {
        private NMService service;

        public ReconnectTask(NMService service) {
            this.service = service;
        }

        @Override
        public void run() {
            Log.d("ReconnectTask", "Calling do reconnect.");
            // Runs on the Timer's thread; the reconnect itself is posted to the service thread,
            // which owns the session, the conference map and the contact cache.
            service.postTask(new ReconnectRunnable(service));
        }
    }
}
