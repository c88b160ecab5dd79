/*
 * Sends log calls to one static Logger, which starts as a NoopLogger and can be swapped with
 * configure. The verbose, log and info methods reach the logger only while
 * UnityDebug.isDebugBuild() returns true, but warning and error always reach it. targetId is
 * accepted by every method but never passed on. The capitalized methods are deprecated aliases
 * that forward to the lowercase ones.
 */
package com.soldelin.core.corelogger;

public class CoreLogger {
    
    /**
     * Shared by all callers. configure does no null check, so the logger must be non-null or later
     * calls throw NullPointerException.
     */
    private static Logger logger = new NoopLogger();

    private CoreLogger() {    }

    public static void configure(Logger logger) {
        CoreLogger.logger = logger;
    }
    
    public static void verbose(String targetId, String tag, String message) {
        if (UnityDebug.isDebugBuild()) {
            CoreLogger.logger.verbose(tag, message);
        }
    }

    public static void log(String targetId, String tag, String message) {
        if (UnityDebug.isDebugBuild()) {
            CoreLogger.logger.log(tag, message);
        }
    }

    public static void info(String targetId, String tag, String message) {
        if (UnityDebug.isDebugBuild()) {
            CoreLogger.logger.info(tag, message);
        }
    }

    /**
     * Warnings and errors skip the debug-build check, so they are still logged in release builds.
     */
    public static void warning(String targetId, String tag, String message) {
        CoreLogger.logger.warning(tag, message);
    }

    public static void error(String targetId, String tag, String message) {
        CoreLogger.logger.error(tag, message);
    }

    @Deprecated
    public static void Verbose(String targetId, String tag, String message) {
        verbose(targetId, tag, message);
    }

    @Deprecated
    public static void Log(String targetId, String tag, String message) {
        log(targetId, tag, message);
    }

    @Deprecated
    public static void Info(String targetId, String tag, String message) {
        info(targetId, tag, message);
    }

    @Deprecated
    public static void Warning(String targetId, String tag, String message) {
        warning(targetId, tag, message);
    }

    @Deprecated
    public static void Error(String targetId, String tag, String message) {
        error(targetId, tag, message);
    }
}
