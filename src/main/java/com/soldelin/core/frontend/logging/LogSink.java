package com.soldelin.core.frontend.logging;

/**
 * Where Logger's messages go; set through Logger.setLogger.
 */
public interface LogSink {
    void verbose(Object tag, String msg);

    void debug(Object tag, String msg);

    void warning(Object tag, String msg);

    void error(Object tag, String msg);
}
