/*
 * Writes log messages to Android logcat at four levels, using tag.toString() as the logcat tag.
 * Each method logs messages of up to 4000 characters as a single entry. A longer message is split:
 * the method logs the first 4000 characters and then calls itself on the rest. For example, a
 * 9000-character message becomes three entries of 4000, 4000 and 1000 characters. Both tag and msg
 * must be non-null.
 */
package com.soldelin.core.frontend.logging;

import android.util.Log;

public class AndroidSink implements LogSink {
    
	/**
	 * Chunk length per logcat entry. A message of exactly 4000 characters is not split.
	 */
	private static final int MAX_LOGCAT_LINE_OUTPUT = 4000;
	
    public void verbose(final Object tag, final String msg) {
    	if (msg.length() > MAX_LOGCAT_LINE_OUTPUT) {
    		Log.v(tag.toString(), msg.substring(0, MAX_LOGCAT_LINE_OUTPUT));
    		verbose(tag, msg.substring(MAX_LOGCAT_LINE_OUTPUT));
    	} else {
            Log.v(tag.toString(), msg);
    	}
    }

    public void debug(final Object tag, final String msg) {
    	if (msg.length() > MAX_LOGCAT_LINE_OUTPUT) {
    		Log.d(tag.toString(), msg.substring(0, MAX_LOGCAT_LINE_OUTPUT));
    		debug(tag, msg.substring(MAX_LOGCAT_LINE_OUTPUT));
    	} else {
            Log.d(tag.toString(), msg);
    	}
    }

    public void warning(final Object tag, final String msg) {
    	if (msg.length() > MAX_LOGCAT_LINE_OUTPUT) {
    		Log.w(tag.toString(), msg.substring(0, MAX_LOGCAT_LINE_OUTPUT));
    		warning(tag, msg.substring(MAX_LOGCAT_LINE_OUTPUT));
    	} else {
            Log.w(tag.toString(), msg);
    	}
    }

    public void error(final Object tag, final String msg) {
    	if (msg.length() > MAX_LOGCAT_LINE_OUTPUT) {
    		Log.e(tag.toString(), msg.substring(0, MAX_LOGCAT_LINE_OUTPUT));
    		error(tag, msg.substring(MAX_LOGCAT_LINE_OUTPUT));
    	} else {
            Log.e(tag.toString(), msg);
    	}
	}

}
