/*
 * Implements ILogger by forwarding each level to the matching CoreLogger call, with debug going to
 * CoreLogger.Log. Every call passes the same enum type name ahead of the tag and message.
 */
package com.soldelin.core.singlesignon.log;

import com.soldelin.core.corelogger.CoreLogger;

/**
 * Routes sign-in log calls to CoreLogger under the sign-in logger's enum name.
 */
public class UnityLogger implements ILogger {
    /**
     * Passed unchanged as the first argument of every CoreLogger call.
     */
    private static final String UNITY_ENUM_TYPE = "Com.Soldelin.Core.SingleSignOn.LoggerSingleSignOn";

    @Override
    public void verbose(String tag, String message) {
        CoreLogger.Verbose(UNITY_ENUM_TYPE, tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        CoreLogger.Log(UNITY_ENUM_TYPE, tag, message);
    }

    @Override
    public void warning(String tag, String message) {
        CoreLogger.Warning(UNITY_ENUM_TYPE, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        CoreLogger.Error(UNITY_ENUM_TYPE, tag, message);
    }
}
