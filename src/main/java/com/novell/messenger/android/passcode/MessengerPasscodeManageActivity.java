package com.novell.messenger.android.passcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.messenger.android.LoginActivity;
import com.novell.messenger.android.R;
import com.novell.messenger.android.preferences.MessengerPreferences;

/**
 * Passcode screen. Extra "type": 0 sets a passcode, 1 turns it off, 2 changes it, 3 unlocks the
 * app (started by PasscodeLock). Optional extra "message" replaces the first prompt. Success
 * finishes with RESULT_OK. Too many wrong passcodes lock the passcode out and open the login
 * screen.
 */
public class MessengerPasscodeManageActivity extends Activity {
    static final int TYPE_UNLOCK = 3;
    private static final int MAX_FAILED_TRIES = 5;

    // steps: 0 enter the current passcode, 1 enter a new one, 2 repeat the new one
    private int type;
    private int step;
    private String newPasscode;
    private int failedTries = 0;
    private TextView promptView;
    private EditText passcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_activity);
        promptView = (TextView) findViewById(R.id.passcode_prompt);
        passcodeField = (EditText) findViewById(R.id.passcode_input);

        findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasscodeEntered(passcodeField.getText().toString());
            }
        });

        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            showStep(1, getString(R.string.enter_new_passcode));
        } else {
            String message = getIntent().getStringExtra("message");
            showStep(0, message != null ? message : getString(R.string.enter_passcode));
        }
    }

    private void showStep(int step, String prompt) {
        this.step = step;
        promptView.setText(prompt);
        passcodeField.setText("");
    }

    private void onPasscodeEntered(String passcode) {
        if (step == 0) {
            if (!passcode.equals(MessengerPreferences.getPasscode(this))) {
                refuse();
            } else if (type == 2) {
                showStep(1, getString(R.string.enter_new_passcode));
            } else {
                if (type == 1) {
                    MessengerPreferences.clearPasscode(this);
                } else {
                    PasscodeManager.getInstance().getPasscodeLock().unlock();
                }
                setResult(RESULT_OK);
                finish();
            }
        } else if (step == 1) {
            if (passcode.length() > 0) {
                newPasscode = passcode;
                showStep(2, getString(R.string.confirm_passcode));
            }
        } else if (!passcode.equals(newPasscode)) {
            Toast.makeText(this, R.string.passcode_mismatch, Toast.LENGTH_SHORT).show();
            showStep(1, getString(R.string.enter_new_passcode));
        } else {
            MessengerPreferences.savePasscode(this, passcode);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void refuse() {
        failedTries++;
        passcodeField.setText("");
        if (failedTries >= MAX_FAILED_TRIES) {
            // LoginActivity clears the passcode and the lockout after a fresh login.
            MessengerPreferences.setPasscodeLockedOut(this, true);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            Toast.makeText(this, R.string.wrong_passcode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The lock screen cannot be dismissed; Back leaves the app instead.
        if (type == TYPE_UNLOCK) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
