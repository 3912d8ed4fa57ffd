/*
 * Drives the background service's scheduled and event-driven work: login after a restart, default
 * status, sign-out, reconnects, the ping alarm, idling while the screen is off, being bumped by
 * another login, and history pruning. Alarms are looked up in the shadow alarm manager by the
 * action of their saved intent and fired by hand. drainServiceThread queues a closeConference and
 * waits for its callback, which marks the point where earlier service jobs are done.
 * restartService swaps in a newly created service to mimic a process restart, and recordBroadcasts
 * logs the service's local broadcasts by short name.
 */
package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.novell.messenger.MessengerSession;
import com.novell.messenger.android.database.Conversation;
import com.novell.messenger.android.database.Message;
import com.novell.messenger.android.database.MessageType;
import com.novell.messenger.android.database.MessengerDatabase;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ServiceJobsTest extends MessengerTestCase {
    private static final String ALICE = "cn=alice,ou=users,o=example";
    private static final String BOB = "cn=bob,ou=users,o=example";
    /**
     * Written by the broadcast receiver and read by the tests, so the list is synchronized.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

    /** Records the service's local broadcasts, short names. */
    private void recordBroadcasts() {
        // HISTORY_CHANGED is matched without a prefix, while the three connection actions carry
        // the package prefix; the prefix is stripped when recording so all four compare by short
        // name.
        IntentFilter filter = new IntentFilter("HISTORY_CHANGED");
        for (String action : new String[] {"DISCONNECTED", "RECONNECTING", "CONNECTED"})
            filter.addAction("com.novell.messenger.android." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.novell.messenger.android.", ""));
            }
        }, filter);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm whose pending intent has the action, or null when none
        // does; signingOut relies on the null to check the ping alarm is gone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    /** Fires the alarm and waits until the service thread has done what it started. */
    private void fire(String action) throws Exception {
        // Firing only sends the alarm's intent; idling the main looper delivers it to the service,
        // and draining waits for the work it queued.
        alarms().fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
        drainServiceThread();
    }

    /** Waits until the service thread has run everything queued before. */
    private void drainServiceThread() throws Exception {
        final boolean[] done = new boolean[1];
        // The empty conference id and whether the call succeeds don't matter: either callback
        // marks that everything queued before it has run.
        service.closeConference("", new ResultCallback<Conversation>(null) {
            public void onSuccess(Conversation value) {
                done[0] = true;
            }

            public void onError(int what, Throwable e) {
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    private void waitUntil(final boolean connected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a settled state: connected as asked, with no login or reconnect still
                // under way.
                return service.isConnected() == connected && !service.isLoggingIn() && !service.isReconnecting();
            }
        });
    }

    /** The process dies, and the service is started again by the system (null) or the app. */
    private void restartService(Intent intent) throws Exception {
        // Pending work is finished first; the old session is closed before the controller is
        // destroyed, so the new service has to connect again on its own.
        drainServiceThread();
        service.getSession().close();
        serviceController.destroy();
        serviceController = Robolectric.buildService(NMService.class).create();
        service = serviceController.get();
        // A null intent is passed as on a system restart, an explicit intent as when the app
        // starts the service; the start id is fixed at 1.
        service.onStartCommand(intent, 0, 1);
        drainServiceThread();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInByItselfWithASavedPassword() throws Exception {
        login("alice", "alice123");
        restartService(null);
        // the app starts meanwhile: CONNECTED can reach the main screen before its service connection
        MessengerMain main = Robolectric.buildActivity(MessengerMain.class).create().get();
        // CONNECTED is delivered to the main screen's receiver before that screen is bound to the
        // service, and the login must still complete.
        new EventBroadcastReceiver(main).onReceive(app, new Intent("com.novell.messenger.android.CONNECTED"));
        waitUntil(true);
        assertEquals(ALICE, service.getSession().getUserDn());

        // carol's server forbids saving the password, so there is nothing to log in with
        service.logout();
        // Carol's login leaves no saved password, so the restarted service stays offline.
        login("carol", "carol123");
        restartService(null);
        waitUntil(false);
    }

    @Test
    public void appliesTheDefaultStatusOnlyOverAnIdleOne() throws Exception {
        // Default status 4 titled "lunch" is saved before login so that the next service start can
        // apply it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("default_status", 4).putString("default_status_title", "lunch").commit();
        login("alice", "alice123");
        // Status 5 is left in place for the restart to find; it gets replaced by the default,
        // while status 3 later survives a restart.
        service.setStatus(5, "", "", null);
        restartService(new Intent(app, NMService.class));
        waitUntil(true);
        // Draining again lets status work queued after login finish before the checks run.
        drainServiceThread();
        assertEquals(4, service.getSession().getStatus());
        assertEquals("lunch", service.getSession().getStatusMessage());

        // a status the server kept from the last session stays
        service.setStatus(3, "meeting", "", null);
        restartService(new Intent(app, NMService.class));
        waitUntil(true);
        drainServiceThread();
        assertEquals(3, service.getSession().getStatus());
        MessengerDatabase db = MessengerDatabase.getInstance(app);
        // The active contact's stored presence follows the status the service kept.
        assertEquals(3, db.getContactById(db.getActiveContactId()).getPresence());
    }

    @Test
    public void signingOutGoesOfflineAndStaysOut() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        recordBroadcasts();
        // as the account screen's "Sign out" asks the service
        service.onStartCommand(new Intent(app, NMService.class).putExtra("command", 1), 0, 2);
        drainServiceThread();
        assertFalse(service.isConnected());
        assertTrue(broadcasts.contains("DISCONNECTED"));
        // After sign-out no ping alarm remains scheduled.
        assertNull(alarm("com.novell.messenger.android.SEND_PING"));
        MessengerDatabase db = MessengerDatabase.getInstance(app);
        assertEquals(1, db.getContactById(db.getActiveContactId()).getPresence());
        // Bob sees Alice at mode 1 with empty status text, matching the presence 1 stored locally.
        waitFor(got(bob, "status:" + ALICE + ":1/"));

        // signed out as offline: a restart does not log in again
        service.onStartCommand(null, 0, 3);
        drainServiceThread();
        assertFalse(service.isConnected() || service.isLoggingIn());
    }

    private static Callable<Boolean> got(final OtherUser user, final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return user.got(event);
            }
        };
    }

    @Test
    public void reconnectsAfterTheServerDropsAndWhenTheNetworkChanges() throws Exception {
        login("alice", "alice123");
        recordBroadcasts();
        int port = server.getPort();
        // Stopping the server drops Alice's connection; the port is kept so the next server
        // listens at the same address.
        server.stop();
        // the drop is noticed and a reconnect tried at once; the server is down, so it waits to retry
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcasts.contains("RECONNECTING");
            }
        });
        drainServiceThread();
        assertFalse(service.isConnected());
        assertTrue(service.isReconnecting());

        // The new server reads the same users file, so Alice's credentials still work.
        server = StandInServer.start(port, new File("stubs/server/users.txt"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected and the connectivity broadcast is sent, so the service
        // sees a network change and retries.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(true);
        assertTrue(broadcasts.contains("DISCONNECTED"));
        // CONNECTED must be the last broadcast, after the earlier DISCONNECTED.
        assertEquals("CONNECTED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void pingAlarmReconnectsADeadConnection() throws Exception {
        login("alice", "alice123");
        // 300000 ms makes the ping repeat every five minutes.
        assertEquals(300000L, alarm("com.novell.messenger.android.SEND_PING").interval);
        MessengerSession live = service.getSession();
        fire("com.novell.messenger.android.SEND_PING");
        // A ping over a live connection keeps the same session object.
        assertSame(live, service.getSession());
        assertTrue(service.isConnected());

        // the connection died without a word: the next ping finds out and logs in again
        live.close();
        fire("com.novell.messenger.android.SEND_PING");
        waitUntil(true);
        assertTrue(live != service.getSession());
    }

    @Test
    public void idlesWhileTheScreenIsOffAndComesBackWhenItIsOn() throws Exception {
        login("alice", "alice123");
        OtherUser bob = new OtherUser("bob", "bob123", server.getPort());
        // The screen-off time is pushed ten minutes into the past so the next ping acts as if the
        // screen has been off that long.
        screenOffTenMinutesAgo();
        fire("com.novell.messenger.android.SEND_PING");
        // After the ping, status 5 shows in the session, in the local contact row and in what Bob
        // receives.
        assertEquals(5, service.getSession().getStatus());
        MessengerDatabase db = MessengerDatabase.getInstance(app);
        assertEquals(5, db.getContactById(db.getActiveContactId()).getPresence());
        waitFor(got(bob, "status:" + ALICE + ":5/"));

        screen(Intent.ACTION_SCREEN_ON);
        drainServiceThread();
        // Turning the screen on brings the status back to 2.
        assertEquals(2, service.getSession().getStatus());

        // a status the user chose is left alone
        service.setStatus(3, "busy", "", null);
        screenOffTenMinutesAgo();
        fire("com.novell.messenger.android.SEND_PING");
        assertEquals(3, service.getSession().getStatus());
    }

    /** The screen goes off; the time the service noted for it is moved ten minutes back. */
    private void screenOffTenMinutesAgo() throws Exception {
        screen(Intent.ACTION_SCREEN_OFF);
        // Reflection reaches the service's private networkReceiver field and the receiver's
        // screenOffTime; renaming either breaks this helper. 600000 ms is ten minutes.
        Field receiverField = NMService.class.getDeclaredField("networkReceiver");
        receiverField.setAccessible(true);
        Object receiver = receiverField.get(service);
        Field time = receiver.getClass().getDeclaredField("screenOffTime");
        time.setAccessible(true);
        time.setLong(receiver, time.getLong(receiver) - 600000L);
    }

    @Test
    public void aLoginElsewhereSendsBackToTheLoginScreen() throws Exception {
        login("alice", "alice123");
        Robolectric.buildActivity(MessengerMain.class).setup();
        // The test waits until the service reports it is in the foreground before Alice logs in a
        // second time.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.isForeground();
            }
        });
        // A second session logging in as Alice bumps the first; the OtherUser constructor still
        // requires login code 0.
        new OtherUser("alice", "alice123", server.getPort());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // The login screen the service opens shows the bumped text in its ERROR_DF dialog.
        assertEquals(login.getString(R.string.bumped), findDialog(login, "ERROR_DF").getArguments().getString("message"));
        drainServiceThread();
        // Once bumped, the service is neither connected nor reconnecting.
        assertFalse(service.isConnected() || service.isReconnecting());
    }

    @Test
    public void dailyAlarmPrunesHistoryByThePolicy() throws Exception {
        login("alice", "alice123");
        recordBroadcasts();
        MessengerDatabase db = MessengerDatabase.getInstance(app);
        long now = System.currentTimeMillis();
        // One message is two days old (2 × 86400000 ms) and one is stamped now; both go into Bob's
        // conversation.
        db.storeMessage("", BOB, null, "old", now - 2 * 86400000L, false, MessageType.Normal);
        Message recent = db.storeMessage("", BOB, null, "new", now, false, MessageType.Normal);
        int conversation = recent.getConversationId();
        assertEquals(2, db.getMessageIds(conversation).size());
        // 86400000 ms makes the prune alarm repeat once a day.
        assertEquals(86400000L, alarm("com.novell.messenger.android.DELETE_HISTORY").interval);

        // the default policy keeps everything
        fire("com.novell.messenger.android.DELETE_HISTORY");
        // With no policy preference set, nothing is deleted and no HISTORY_CHANGED is sent.
        assertEquals(2, db.getMessageIds(conversation).size());
        assertFalse(broadcasts.contains("HISTORY_CHANGED"));

        // With policy "1", the next run keeps only the message stamped now and announces
        // HISTORY_CHANGED.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_list_event_history", "1").commit();
        fire("com.novell.messenger.android.DELETE_HISTORY");
        assertEquals(Collections.singletonList(recent.getMessageId()), db.getMessageIds(conversation));
        assertTrue(broadcasts.contains("HISTORY_CHANGED"));
    }
}
