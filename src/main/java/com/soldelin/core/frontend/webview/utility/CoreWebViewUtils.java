/*
 * Holds the shared constants for the web view module, and a helper that writes a Bundle's contents
 * to logcat at verbose level.
 */
package com.soldelin.core.frontend.webview.utility;

import android.os.Bundle;
import android.util.Log;

public class CoreWebViewUtils {

    static public final String TAG = "CoreWebViewModule";
    public static final String LOGGER_WEB_VIEW_TAG = "WebView_Native";
    public static final String LOGGER_ENUM_NAME = "Com.Soldelin.Core.Frontend.Webview.LoggerWebView";

    /**
     * A null bundle logs nothing, and an empty one logs "Bundle: {}". Each entry adds " key =>
     * value;", so a bundle holding a=1 logs "Bundle: { a => 1;}".
     */
    static public void printBundleKeys(Bundle bundle) {
        if (bundle == null)
            return;

        String bundleLog = "Bundle: {";
        for (String key : bundle.keySet()) {
            bundleLog += " " + key + " => " + bundle.get(key) + ";";
        }
        bundleLog += "}";

        Log.v(CoreWebViewUtils.TAG, bundleLog);
    }
}
