/*
 * Stand-in for the device-management library's managed-configuration service: reads the app's
 * managed restrictions (RestrictionsManager.getApplicationRestrictions(), which a device-management
 * system sets) and hands them to the subclass. MdmConfig.initialize starts it.
 */
package com.novell.common.mdmconfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.IBinder;

public abstract class AppMdmConfigService extends Service {

    /** Called with the managed restrictions when there are any. */
    protected abstract boolean applyConfiguration(Bundle config);

    /** Called when the app has no managed restrictions. */
    protected abstract boolean clearConfiguration();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RestrictionsManager manager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager.getApplicationRestrictions();
        if (restrictions == null || restrictions.isEmpty()) {
            clearConfiguration();
        } else {
            applyConfiguration(restrictions);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
