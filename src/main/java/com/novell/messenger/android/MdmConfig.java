/*
 * Holds device-management settings for a connection: server, port, username, a lock flag and
 * notification settings as plain fields, plus a password kept only in encrypted form. setPassword
 * creates a key on first use and stores the ciphertext, and getPassword decrypts it again on each
 * call.
 */
package com.novell.messenger.android;

import android.util.Log;

import com.novell.messenger.android.util.CryptoUtil;

/**
 * Class to manage MDM configuration
 */
public class MdmConfig {

    /**
     * Server address
     */
    private String server;

    /**
     * Locked unless setConfigLocked(false) is called.
     */
    private boolean configLocked = true;

    public String getServer() {
        return server;
    }

    private String port;

    private String username;

    private String encryptionKey;

    private String encryptedPassword;

    public void setNotificationSettings(NotificationSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    private NotificationSettings notificationSettings;

    public void setServer(String server) {
        this.server = server;
    }

    public void setConfigLocked(boolean configLocked) {
        this.configLocked = configLocked;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        // Returns null when no password was set or when decryption throws; the failure is only
        // logged.
        if (encryptionKey != null && encryptedPassword != null) {
            try {
                return CryptoUtil.decrypt(encryptionKey, encryptedPassword);
            } catch (Exception e) {
                Log.e("MDMConfig", "Failed to decrypt password.");
            }
        }
        return null;
    }

    public void setPassword(String password) {
        // Cleared first so that if encryption fails, getPassword returns null instead of the
        // previous password.
        encryptedPassword = null;

        try {
            // The key is made once and reused by every later setPassword and getPassword call.
            if (encryptionKey == null) {
                encryptionKey = CryptoUtil.generateKey();
            }

            encryptedPassword = CryptoUtil.encrypt(encryptionKey, password);
        } catch (Exception e) {
            Log.e("MDMConfig", "Failed to encrypt password.");
        }
    }

    public boolean isConfigLocked() {
        return configLocked;
    }

}
