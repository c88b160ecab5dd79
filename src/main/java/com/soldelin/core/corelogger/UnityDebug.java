package com.soldelin.core.corelogger;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

/**
 * Tells whether the running app is a debug (debuggable) build.
 */
public class UnityDebug {
    private UnityDebug() {    }

    public static boolean isDebugBuild() {
        Activity activity = UnityPlayer.currentActivity;
        return activity != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
