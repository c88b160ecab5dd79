/*
 * Routes web view log messages into CoreLogger, always tagging them with the fixed enum name and
 * tag from CoreWebViewUtils. Each of the four levels maps to one CoreLogger call, with debug going
 * to CoreLogger.Log.
 */
package com.soldelin.core.frontend.webview.unity.logger;

import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.frontend.webview.logger.ILogger;
import com.soldelin.core.frontend.webview.utility.CoreWebViewUtils;

public class UnityLogger implements ILogger {

    @Override
    public void verbose(String message) {
        CoreLogger.Verbose(CoreWebViewUtils.LOGGER_ENUM_NAME, CoreWebViewUtils.LOGGER_WEB_VIEW_TAG, message);
    }

    @Override
    public void debug(String message) {
        // The debug level has no separate CoreLogger method here, so it is written through the
        // plain Log entry point.
        CoreLogger.Log(CoreWebViewUtils.LOGGER_ENUM_NAME, CoreWebViewUtils.LOGGER_WEB_VIEW_TAG, message);
    }

    @Override
    public void warning(String message) {
        CoreLogger.Warning(CoreWebViewUtils.LOGGER_ENUM_NAME, CoreWebViewUtils.LOGGER_WEB_VIEW_TAG, message);
    }

    @Override
    public void error(String message) {
        CoreLogger.Error(CoreWebViewUtils.LOGGER_ENUM_NAME, CoreWebViewUtils.LOGGER_WEB_VIEW_TAG, message);
    }
}
