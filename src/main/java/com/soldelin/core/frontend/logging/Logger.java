/*
 * Static facade: each call goes to one shared sink, which starts as an AndroidSink and is replaced
 * for all later calls by setLogger.
 */
package com.soldelin.core.frontend.logging;

/**
 * Static facade that forwards each message to the sink that was set.
 */
public class Logger {
    private static LogSink sink = new AndroidSink();

    private Logger() {
    }

    public static void setLogger(LogSink logSink) {
        // The sink is not checked, so a null one makes every later log call throw
        // NullPointerException.
        sink = logSink;
    }

    public static void verbose(Object tag, String message) {
        sink.verbose(tag, message);
    }

    public static void debug(Object tag, String message) {
        sink.debug(tag, message);
    }

    public static void warning(Object tag, String message) {
        sink.warning(tag, message);
    }

    public static void error(Object tag, String message) {
        sink.error(tag, message);
    }
}
