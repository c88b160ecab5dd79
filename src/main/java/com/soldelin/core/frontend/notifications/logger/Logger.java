/*
 * Sends debug messages to one static AndroidLogger that nothing replaces.
 */
package com.soldelin.core.frontend.notifications.logger;

public class Logger {

    private static ILogger _logger = new AndroidLogger();

    public static void debug(String message) {
        _logger.debug(message);
    }
}
