/*
 * Keeps one shared PasscodeLock for the process: getInstance creates the manager on first use, and
 * init builds the lock and registers it for the application's activity lifecycle callbacks.
 */
package com.novell.messenger.android.passcode;

import android.app.Application;

/**
 * Holds the app's passcode lock. init installs it on the application.
 */
public class PasscodeManager {
    private static PasscodeManager instance = null;
    private PasscodeLock passcodeLock;

    private PasscodeManager() {
    }

    public static PasscodeManager getInstance() {
        if (instance == null) {
            instance = new PasscodeManager();
        }
        return instance;
    }

    public void init(Application application) {
        passcodeLock = new PasscodeLock(application);
        application.registerActivityLifecycleCallbacks(passcodeLock);
    }

    /**
     * Returns null until init has run.
     */
    public PasscodeLock getPasscodeLock() {
        return passcodeLock;
    }
}
