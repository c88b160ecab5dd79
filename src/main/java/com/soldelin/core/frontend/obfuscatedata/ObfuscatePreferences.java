package com.soldelin.core.frontend.obfuscatedata;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

/**
 * String entries in the app's private preferences file named by R.string.file_name, key and
 * value both obfuscated. The backup manager is told of each change.
 */
public class ObfuscatePreferences {
    private final SharedPreferences preferences;
    private final BackupManager backupManager;
    private final ObfuscatePreferencesCrypto crypto;

    public ObfuscatePreferences(Context context, BackupManager backupManager, ObfuscatePreferencesCrypto crypto) {
        this.preferences = context.getSharedPreferences(context.getString(R.string.file_name), Context.MODE_PRIVATE);
        this.backupManager = backupManager;
        this.crypto = crypto;
    }

    public void save(String key, String value) throws GeneralSecurityException {
        preferences.edit().putString(crypto.obfuscate(key), crypto.obfuscate(value)).commit();
        backupManager.dataChanged();
    }

    /**
     * Returns null when the key was never saved.
     */
    public String load(String key) throws GeneralSecurityException {
        String value = preferences.getString(crypto.obfuscate(key), null);
        return value == null ? null : crypto.deobfuscate(value);
    }

    public void delete(String key) throws GeneralSecurityException {
        preferences.edit().remove(crypto.obfuscate(key)).commit();
        backupManager.dataChanged();
    }

    public boolean contains(String key) throws GeneralSecurityException {
        return preferences.contains(crypto.obfuscate(key));
    }
}
