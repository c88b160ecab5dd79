/*
 * Four log levels, each taking one message, that Logger forwards to.
 */
package com.soldelin.core.frontend.webview.logger;

public interface ILogger {
    void verbose(String msg);

    void debug(String msg);

    void error(String msg);

    void warning(String msg);
}
