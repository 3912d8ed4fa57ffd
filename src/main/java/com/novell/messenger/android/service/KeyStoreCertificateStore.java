/*
 * Pins one X.509 certificate per alias in a default-type KeyStore file in the app's files
 * directory, opened with a password read from the messenger database. The store loads lazily on
 * first use and is then cached. addCertificate writes an entry under the current alias and then
 * rewrites the whole file. verifyChain accepts a chain only when its first certificate matches the
 * entry under that same alias, so setAlias must be called before both to target an entry other
 * than "default".
 */
package com.novell.messenger.android.service;

import android.content.Context;

import com.novell.messenger.CertificateVerifier;
import com.novell.messenger.android.database.MessengerDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stores a certificate for future reference and compares future certificates against the stored one.
 */
public class KeyStoreCertificateStore implements CertificateVerifier {
    private File keyStoreFile;
    private KeyStore keyStore = null;
    private String password;
    private String alias = "default";

    public KeyStoreCertificateStore(Context context) {
        keyStoreFile = new File(context.getFilesDir().getAbsolutePath() + "/.nmcert");
        password = MessengerDatabase.getPassword(context);
    }

    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = null;

        // A missing file leaves the stream null, and loading with a null stream creates an empty
        // store.
        try {
            in = new FileInputStream(keyStoreFile);
        } catch (IOException e) {
        }

        try{
            keyStore.load(in, password.toCharArray());
        } catch(Exception e) {
            // Unreadable store: discard the file and start with an empty one
            if(in != null) {
                in.close();
                in = null;
            }
            keyStoreFile.delete();
            
            // A fresh instance is taken because the one whose load failed is not initialized.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password.toCharArray());
        } finally {
            if(in != null) {
                in.close();
            }
        }
    }

    private void saveKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(keyStoreFile);
            getKeyStore().store(out, password.toCharArray());
        } finally {
            if(out != null) {
                out.close();
            }
        }

    }

    /**
     * Loads once; later calls return the cached instance.
     */
    private KeyStore getKeyStore() {
        if(keyStore == null) {
            try {
                loadKeyStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return keyStore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Replaces any entry already held under the alias; the save in finally runs even when setting
     * the entry fails.
     */
    public void addCertificate(X509Certificate certificate) {
        try {
            getKeyStore().setCertificateEntry(alias, certificate);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                saveKeyStore();
            } catch (Exception e) {
                e.printStackTrace();
            }           
        }
    }

    @Override
    public boolean verifyChain(X509Certificate[] chain) {
        if(chain != null && chain.length > 0) {
            try {
                X509Certificate storedCert = (X509Certificate) getKeyStore().getCertificate(alias);

                // Only the leaf certificate is compared, by its encoded form; a missing entry
                // gives null, which never matches.
                if(chain[0].equals(storedCert)) {
                    return true;
                }
            } catch (KeyStoreException e) {
            }
        }

        // A null or empty chain, or a lookup failure, is rejected.
        return false;
    }
}
