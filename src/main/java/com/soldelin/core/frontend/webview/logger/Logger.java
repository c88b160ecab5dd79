/*
 * Static front for logging. Each call goes to one shared ILogger, which is created as an
 * AndroidLogger on first use unless setLogger installed another. Setting null makes the next call
 * create a fresh AndroidLogger.
 */
package com.soldelin.core.frontend.webview.logger;

public class Logger {

    private static ILogger _logger;

    public static ILogger getLogger() {
        return _logger != null ? _logger : (_logger = new AndroidLogger());
    }

    public static void setLogger(ILogger logger) {
        _logger = logger;
    }

    public static void verbose(String message) {
        Logger.getLogger().verbose(message);
    }

    public static void debug(String message) {
        Logger.getLogger().debug(message);
    }

    public static void error(String message) {
        Logger.getLogger().error(message);
    }

    public static void warning(String message) {
        Logger.getLogger().warning(message);
    }
}
