package com.novell.messenger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class LoginTest extends MessengerTestCase {

    private LoginActivity openLogin() throws Exception {
        MessengerMain main = Robolectric.buildActivity(MessengerMain.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    private void fill(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.address)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
    }

    @Test
    public void logsInAfterTrustingTheServerCertificate() throws Exception {
        final LoginActivity login = openLogin();
        fill(login, "alice", "alice123");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findDialog(login, "ERROR_DF") != null;
            }
        });
        login.onPositiveClick(findDialog(login, "ERROR_DF"), 7);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(service.isConnected());
        assertEquals(1, shadowOf(login).getResultCode());
    }
}
