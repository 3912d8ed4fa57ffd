/*
 * Sets up the managed configuration for this package and the passcode manager when the application
 * process starts, before any of its activities are created.
 */
package com.novell.messenger.android;

import android.app.Application;

import com.novell.common.mdmconfig.MdmConfig;
import com.novell.messenger.android.passcode.PasscodeManager;

public class MessengerApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        // load the MDM configuration for this package
        MdmConfig.initialize(this, getPackageName());
        PasscodeManager.getInstance().init(this);
    }
}
