package com.soldelin.core.singlesignon.log;

import android.util.Log;

/**
 * Writes log messages to logcat, which limits the length of a single entry.
 */
public class AndroidLogger implements ILogger {

    private static final int MAX_LOGCAT_LINE_OUTPUT = 4000;

    @Override
    public void verbose(String tag, String message) {
        // A message longer than 4000 characters is logged, and then the text from index 4000 on is
        // logged again through verbose. For example, 9000 characters leads to calls with 9000,
        // 5000 and 1000 characters.
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.v(tag, message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.v(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.d(tag, message);
            // Continuations are always written at verbose level, whatever the level of the first
            // part.
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.d(tag, message);
    }

    @Override
    public void warning(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.w(tag, message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        if(message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.e(tag, message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        }
        else
            Log.e(tag, message);
    }
}
