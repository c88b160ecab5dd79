// Stand-in for SafeDK's logger (an SDK monitor, not served): the one member the project calls.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    /** Writes the line to logcat. */
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
