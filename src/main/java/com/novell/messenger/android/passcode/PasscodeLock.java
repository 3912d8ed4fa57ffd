package com.novell.messenger.android.passcode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.novell.messenger.android.LoginActivity;
import com.novell.messenger.android.preferences.MessengerPreferences;

/**
 * Asks for the passcode when the app comes to the foreground. While the passcode is locked out,
 * every screen but the login screen sends the user to log in again.
 */
public class PasscodeLock implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private int startedCount = 0;
    // true until the passcode is entered, and again once every screen of the app is stopped
    private boolean locked = true;

    public PasscodeLock(Context context) {
        this.context = context;
    }

    public boolean isPasscodeOn() {
        return MessengerPreferences.hasPasscode(context);
    }

    void unlock() {
        locked = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (activity instanceof MessengerPasscodeManageActivity || activity instanceof LoginActivity) {
            return;
        }
        if (!isPasscodeOn()) {
            locked = false;
        } else if (MessengerPreferences.isLockedOut(context)) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } else if (locked) {
            Intent intent = new Intent(activity, MessengerPasscodeManageActivity.class);
            intent.putExtra("type", MessengerPasscodeManageActivity.TYPE_UNLOCK);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            locked = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
