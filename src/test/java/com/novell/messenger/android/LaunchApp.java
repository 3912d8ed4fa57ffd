/*
 * Runs the app end to end under Robolectric. A real NMService is created and handed to
 * bindService, and the main screen is started with a launcher intent. If the main screen asks for
 * a login, the login screen is filled from system properties and submitted. The test then idles
 * until the login screen finishes, accepting a certificate dialog and failing on any other error
 * dialog. Finally it resumes the main screen and renders its decor view into a PNG. idle() mixes
 * looper runs with real sleeps so that network threads can post their results.
 */
package com.novell.messenger.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.novell.messenger.android.service.NMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, under Robolectric as its host, against a running messenger
 * server (the stand-in: see the README), logs in through the login screen and draws the main screen
 * to target/messenger-main.png.
 *   mvn -B -ntp test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dmessenger.port=8300 -Dmessenger.user=alice -Dmessenger.password=alice123
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by hand and registered for bindService, so any activity binding
        // NMService receives this instance's binder, and the test can query it at the end.
        NMService service = Robolectric.buildService(NMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NMService.class), service.onBind(new Intent()));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MessengerMain.class);
        ActivityController<MessengerMain> main = Robolectric.buildActivity(MessengerMain.class, launcher).setup();
        idle();

        // The main screen starts the login screen only when it needs one; a null intent means it
        // did not, and the login steps are skipped.
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        if (loginIntent != null) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
            idle();
            ((EditText) login.findViewById(R.id.loginName)).setText(System.getProperty("messenger.user", "alice"));
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("messenger.password", "alice123"));
            ((EditText) login.findViewById(R.id.address)).setText(System.getProperty("messenger.host", "127.0.0.1"));
            ((EditText) login.findViewById(R.id.port)).setText(System.getProperty("messenger.port", "8300"));
            login.findViewById(R.id.loginButton).performClick();
            // Waiting stops after 30 seconds, or as soon as the login activity is finishing.
            long end = System.currentTimeMillis() + 30000;
            while (!login.isFinishing() && System.currentTimeMillis() < end) {
                idle();
                DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("ERROR_DF");
                // An error fragment with a "certificate" argument asks whether to trust the
                // server; passing 7, the certificate dialog's id, answers yes. Any other error
                // dialog fails the run with its arguments.
                if (dialog != null && dialog.getArguments().containsKey("certificate")) {
                    // The user trusts the server's certificate, as on the certificate dialog.
                    login.onPositiveClick(dialog, 7);
                } else if (dialog != null) {
                    throw new AssertionError("login failed: " + dialog.getArguments());
                }
                Thread.sleep(50);
            }
            // Pausing and resuming puts the main screen through onResume again once the login
            // screen is gone.
            main.pause().resume();
            idle();
        }

        // The decor view is measured and laid out at 480 by 800 pixels before drawing; a view
        // drawn without layout has no size.
        View decor = main.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/messenger-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Logged in: " + service.isConnected() + "; screen drawn to target/messenger-main.png");
    }

    /**
     * Twenty rounds of idling with 50 ms sleeps give background threads about one second to post
     * work to the main looper.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
