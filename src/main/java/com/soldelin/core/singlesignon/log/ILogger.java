package com.soldelin.core.singlesignon.log;

/**
 * Log sink; swapped in through Logger.SetLogger.
 */
public interface ILogger {
    void verbose(String tag, String message);

    void debug(String tag, String message);

    void warning(String tag, String message);

    void error(String tag, String message);
}
