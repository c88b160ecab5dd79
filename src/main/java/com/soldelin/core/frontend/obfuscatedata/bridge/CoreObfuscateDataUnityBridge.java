package com.soldelin.core.frontend.obfuscatedata.bridge;

import android.app.backup.BackupManager;

import com.soldelin.core.frontend.logging.AndroidSink;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.obfuscatedata.LocalLogger;
import com.soldelin.core.frontend.obfuscatedata.ObfuscatePreferences;
import com.soldelin.core.frontend.obfuscatedata.ObfuscatePreferencesCrypto;
import com.soldelin.core.frontend.obfuscatedata.utils.Base64Wrapper;
import com.unity3d.player.UnityPlayer;

public class CoreObfuscateDataUnityBridge {

    private final ObfuscatePreferences obfuscatePreferences;
    private static final LocalLogger logger = new LocalLogger("CoreObfuscateDataUnityBridge");

    public CoreObfuscateDataUnityBridge() {
        // Logger.setLogger is static, so each bridge that is created replaces the sink for all
        // Logger callers.
        Logger.setLogger(new AndroidSink());
        obfuscatePreferences = new ObfuscatePreferences(
                UnityPlayer.currentActivity,
                new BackupManager(UnityPlayer.currentActivity),
                new ObfuscatePreferencesCrypto(UnityPlayer.currentActivity, new Base64Wrapper())
        );
    }

    CoreObfuscateDataUnityBridge(ObfuscatePreferences obfuscatePreferences) {
        this.obfuscatePreferences = obfuscatePreferences;
        Logger.setLogger(new AndroidSink());
    }

    public boolean save(String key, String value){
        try {
            obfuscatePreferences.save(key, value);
            return true;
        } catch (Exception e) {
            logger.error("Save failed: " + e.getMessage());
            // A false result covers any failure, and the cause is only in the log.
            return false;
        }
    }

    public String load(String key){
        try {
            return obfuscatePreferences.load(key);
        } catch (Exception e) {
            logger.error("Load failed: " + e.getMessage());
            // Null here means the load threw, and the exception message is logged.
            return null;
        }
    }

    public boolean delete(String key){
        try {
            obfuscatePreferences.delete(key);
            return true;
        } catch (Exception e) {
            logger.error("Delete failed: " + e.getMessage());
            return false;
        }
    }

    public boolean contains(String key){
        try {
            return obfuscatePreferences.contains(key);
        } catch (Exception e) {
            logger.error("Contains failed: " + e.getMessage());
            // A failure also returns false, so callers cannot tell it apart from an absent key.
            return false;
        }
    }
}
