/*
 * Logs messages from the notifications module to logcat under the fixed tag Notifications_Native,
 * at verbose, debug, warning or error level. Each method splits messages longer than 4000
 * characters: it logs the first 4000 and then calls itself on the remainder. For example, a
 * 4001-character message gives one entry of 4000 characters and one of 1 character. Messages must
 * be non-null, because length() is called first.
 */
package com.soldelin.core.frontend.notifications.logger;

import android.util.Log;

public class AndroidLogger implements ILogger {

    private static final String TAG = "Notifications_Native";
    /**
     * Upper bound on the characters per entry. Each recursive call shortens the message by this
     * amount until the last piece fits.
     */
    private static final int MAX_LOGCAT_LINE_OUTPUT = 4000;

    @Override
    public void verbose(String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.v(TAG, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            verbose(message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.v(TAG, message);
        }
    }

    @Override
    public void debug(String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.d(TAG, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            debug(message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.d(TAG, message);
        }
    }

    @Override
    public void warning(String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.w(TAG, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            warning(message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.w(TAG, message);
        }
    }

    @Override
    public void error(String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.e(TAG, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            error(message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.e(TAG, message);
        }
    }
}
