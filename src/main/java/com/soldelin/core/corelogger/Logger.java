package com.soldelin.core.corelogger;

/**
 * Receives CoreLogger's output; the game hands its implementation in through CoreLogger.configure.
 */
public interface Logger {
    void verbose(String tag, String message);

    void log(String tag, String message);

    void info(String tag, String message);

    void warning(String tag, String message);

    void error(String tag, String message);
}
