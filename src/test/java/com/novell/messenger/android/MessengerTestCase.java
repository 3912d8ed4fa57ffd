package com.novell.messenger.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.novell.messenger.MessengerException;
import com.novell.messenger.android.preferences.AppPreferences;
import com.novell.messenger.android.service.NMService;
import com.novell.messenger.server.StandInServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the stand-in server started in-process: the service is
 * created as the system would and handed to every activity that binds to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MessengerTestCase {
    protected StandInServer server;
    protected ServiceController<NMService> serviceController;
    protected NMService service;
    protected Application app;

    @Before
    public void startServerAndService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test's application under Robolectric: each test starts anew.
        resetSingleton(AppPreferences.class, "instance");
        resetSingleton(LocalBroadcastManager.class, "mInstance");
        resetSingleton(SessionHolder.class, "instance");
        // A phone's screen is touched: lists select no row by themselves.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        server = StandInServer.start(0, new File("stubs/server/users.txt"));
        serviceController = Robolectric.buildService(NMService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NMService.class), service.onBind(new Intent()));
    }

    @After
    public void stopServer() {
        // A service left logged in would go on reconnecting into the next test.
        service.cancelConnect();
        serviceController.destroy();
        server.stop();
    }

    private static void resetSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs the service in with "save password" ticked, trusting the stand-in server's certificate first. */
    protected void login(String user, String password) throws Exception {
        final Object[] result = new Object[1];
        for (int attempt = 0; attempt < 2 && !(result[0] instanceof Integer); attempt++) {
            result[0] = null;
            service.loginAsync(user, password, "", "127.0.0.1", server.getPort(), 1,
                    new ResultCallback<Integer>(null) {
                        @Override
                        public void onSuccess(Integer value) {
                            result[0] = value;
                        }

                        @Override
                        public void onError(int what, Throwable e) {
                            result[0] = e != null ? e : (Object) ("error " + what);
                        }
                    });
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return result[0] != null;
                }
            });
            if (result[0] instanceof Throwable && ((Throwable) result[0]).getCause() instanceof MessengerException)
                service.acceptCertificate((X509Certificate)
                        ((MessengerException) ((Throwable) result[0]).getCause()).getCertificateChain()[0]);
        }
        assertTrue("login failed: " + result[0], result[0] instanceof Integer);
        // The service marks itself logged in just after it reports the result.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.isConnected();
            }
        });
    }

    protected static DialogFragment findDialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
