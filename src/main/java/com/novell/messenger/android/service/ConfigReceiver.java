package com.novell.messenger.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.novell.messenger.android.MdmConfig;
import com.novell.messenger.android.SessionHolder;
import com.novell.messenger.android.database.AccountSettings;

/**
 * Receives NEW_CONFIG_APPLIED. When the managed server or user differs from the signed-in
 * account, the service logs out, so the next login uses the managed values.
 */
public class ConfigReceiver extends BroadcastReceiver {
    private final NMService service;

    public ConfigReceiver(NMService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MdmConfig config = SessionHolder.getInstance().getConfig();
        AccountSettings account = NMService.getAccount();

        if (config != null && service.isConnected()
                && ((!TextUtils.isEmpty(config.getServer()) && !config.getServer().equalsIgnoreCase(account.getHost()))
                || (!TextUtils.isEmpty(config.getUsername()) && !config.getUsername().equalsIgnoreCase(account.getUserName())))) {
            service.logout();
        }
    }
}
