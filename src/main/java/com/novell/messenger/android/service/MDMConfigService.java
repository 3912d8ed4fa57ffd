/*
 * Turns a managed-configuration Bundle of string values into an MdmConfig with
 * NotificationSettings, stores it on the SessionHolder singleton, then sends a local broadcast.
 * clearConfiguration and applyConfiguration override the AppMdmConfigService hooks, and each
 * returns true. Absent keys mostly become null, which the Boolean and ListMode settings keep as a
 * separate "not set" state.
 */
package com.novell.messenger.android.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.novell.common.mdmconfig.AppMdmConfigService;
import com.novell.messenger.android.MdmConfig;
import com.novell.messenger.android.NotificationSettings;
import com.novell.messenger.android.NotificationSettings.ListMode;
import com.novell.messenger.android.SessionHolder;

public class MDMConfigService extends AppMdmConfigService
{
    @Override
    protected boolean clearConfiguration()
    {
        // Clearing drops the current config entirely.
        SessionHolder.getInstance().setConfig(null);
        return true;
    }

    @Override
    protected boolean applyConfiguration(Bundle config)
    {
        Log.d("MDMConfigService", "Applying new configuration");

        String server = config.getString("server");
        String port = config.getString("port");
        String username = config.getString("username");
        // A null or empty username falls back to the "user" key.
        if (TextUtils.isEmpty(username)) username = config.getString("user");
        String password = config.getString("password");

        // Defaults to locked. Only "false" or "0", in any case, unlock, so "no" or a missing key
        // leaves the config locked.
        boolean locked = true;
        String configLocked = config.getString("configLocked");
        if (configLocked != null)
        {
            if (configLocked.equalsIgnoreCase("false") || configLocked.equalsIgnoreCase("0")) locked = false;
        }

        Boolean enableCutCopy = null;
        String allowCutCopy = config.getString("allowCutCopy");
        // An absent key stays null. Only exactly "0" disables, so "1" or "yes" enables.
        if (allowCutCopy != null) enableCutCopy = !allowCutCopy.equals("0");

        Boolean enableScreenCapture = null;
        String allowScreenCapture = config.getString("allowScreenCapture");
        if (allowScreenCapture != null) enableScreenCapture = !allowScreenCapture.equals("0");

        ListMode listMode = null;
        String allowOpenIn = config.getString("allowOpenIn");
        String openInWhiteList = config.getString("openInWhiteList");

        // Codes 0, 1 and 2 select Off, All and WhiteList. Any other value, or an absent key,
        // leaves listMode null.
        if (allowOpenIn != null)
        {
            if (allowOpenIn.equals("0"))
            {
                listMode = ListMode.Off;
            }
            else if (allowOpenIn.equals("1"))
            {
                listMode = ListMode.All;
            }
            else if (allowOpenIn.equals("2"))
            {
                listMode = ListMode.WhiteList;
                if (openInWhiteList != null)
                {
                    String[] whitelistPackageNames = openInWhiteList.split(",");
                }
            }
        }

        NotificationSettings notificationSettings = new NotificationSettings();
        notificationSettings.setAllowCutCopy(enableCutCopy);
        notificationSettings.setAllowScreenCapture(enableScreenCapture);
        notificationSettings.setOpenInMode(listMode);
        // Previews and sounds are not read from the bundle and are passed as null.
        notificationSettings.setPreviews(null);
        notificationSettings.setSounds(null);

        // Server and port are passed on as the raw strings from the bundle, without parsing.
        MdmConfig mdmConfig = new MdmConfig();
        mdmConfig.setServer(server);
        mdmConfig.setPort(port);
        mdmConfig.setUsername(username);
        mdmConfig.setPassword(password);
        mdmConfig.setConfigLocked(locked);
        mdmConfig.setNotificationSettings(notificationSettings);

        // The config is set before broadcasting, so receivers of NEW_CONFIG_APPLIED already see
        // the new configuration.
        SessionHolder.getInstance().setConfig(mdmConfig);

        // The broadcast stays inside this app's process.
        LocalBroadcastManager mManager = LocalBroadcastManager.getInstance(this);
        if (mManager != null)
        {
            mManager.sendBroadcast(new Intent("com.novell.messenger.android.NEW_CONFIG_APPLIED"));
        }

        Log.d("MDMConfigService", "New configuration applied");
        return true;
    }
}
