package com.soldelin.core.frontend.notifications.logger;

/**
 * Log sink of the notifications module.
 */
public interface ILogger {
    void verbose(String message);

    void debug(String message);

    void warning(String message);

    void error(String message);
}
