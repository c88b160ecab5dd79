/*
 * Writes each of the four levels to Android's Log at the matching priority, all under one tag so
 * the plugin's lines can be filtered together in logcat.
 */
package com.soldelin.core.frontend.webview.logger;

import android.util.Log;

public class AndroidLogger implements ILogger {
    @Override
    public void verbose(String msg) {
        Log.v("WebView_Native", msg);
    }

    @Override
    public void debug(String msg) {
        Log.d("WebView_Native", msg);
    }

    @Override
    public void error(String msg) {
        Log.e("WebView_Native", msg);
    }

    @Override
    public void warning(String msg) {
        Log.w("WebView_Native", msg);
    }
}
