/*
 * A static facade that forwards verbose and error calls to the current ILogger, creating an
 * AndroidLogger on first use if none was set.
 */
package com.soldelin.core.singlesignon.log;

public class Logger {

    /**
     * Falls back lazily to AndroidLogger when no logger was set.
     */
    private static ILogger _logger;

    private static ILogger getLogger() {
        return _logger != null ? _logger : (_logger = new AndroidLogger());
    }

    /**
     * Passing null brings the AndroidLogger fallback back on the next call.
     */
    public static void SetLogger(ILogger logger) {
        _logger = logger;
    }

    public static void verbose(String tag, String message) {
        Logger.getLogger().verbose(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.getLogger().error(tag, message);
    }
}
