/*
 * Stand-in for the device-management library's entry point: initialize starts the app's
 * AppMdmConfigService subclass, which the manifest declares with the intent action
 * "com.novell.common.mdmconfig.APPLY_CONFIG", once now and again whenever the managed
 * restrictions change (ACTION_APPLICATION_RESTRICTIONS_CHANGED).
 */
package com.novell.common.mdmconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MdmConfig {

    public static void initialize(Context context, String packageName) {
        final Intent intent = new Intent("com.novell.common.mdmconfig.APPLY_CONFIG").setPackage(packageName);
        context.startService(intent);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                context.startService(intent);
            }
        }, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }
}
