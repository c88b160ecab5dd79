/*
 * Writes sign-on logs to Android logcat, splitting any message longer than 4000 characters into
 * pieces of at most that size.
 */
package com.soldelin.core.singlesignon.log;

import android.util.Log;

public class AndroidLogger implements ILogger {

    /**
     * This is the character limit for one logcat call. A longer message is cut at this index, and
     * the rest is passed on recursively.
     */
    private static final int MAX_LOGCAT_LINE_OUTPUT = 4000;

    @Override
    public void verbose(String tag, String message) {
        // A message longer than 4000 characters has its first 4000 logged, and then the text from
        // index 4000 on goes to verbose. For example, 9000 characters leads to calls with 9000,
        // 5000 and 1000 characters.
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.v(tag, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.v(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.d(tag, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.d(tag, message);
    }

    @Override
    public void warning(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.w(tag, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.e(tag, message.substring(0, MAX_LOGCAT_LINE_OUTPUT));
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.e(tag, message);
    }
}
