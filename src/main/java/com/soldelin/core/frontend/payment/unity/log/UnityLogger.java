/*
 * Routes messages from the payment code to CoreLogger. Each LogSink level maps to one CoreLogger
 * call: verbose to Verbose, debug to Log, warning to Warning and error to Error. Every call passes
 * the fixed enum type name and a tag built from the prefix and the sender.
 */
package com.soldelin.core.frontend.payment.unity.log;

import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.frontend.logging.LogSink;

public class UnityLogger implements LogSink {
    private static final String UNITY_ENUM_TYPE = "Com.Soldelin.Core.Frontend.Logger.LoggerPayment";
    private static final String UNITY_TAG_PREFIX = "Payment_Native";

    @Override
    public void verbose(Object sender, String message) {
        // The tag is the prefix joined directly to sender.toString(), so a sender printing "Store"
        // gives the tag "Payment_NativeStore". A null sender throws here.
        CoreLogger.Verbose(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + sender.toString(), message);
    }

    @Override
    public void debug(Object sender, String message) {
        CoreLogger.Log(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + sender.toString(), message);
    }

    @Override
    public void warning(Object sender, String message) {
        CoreLogger.Warning(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + sender.toString(), message);
    }

    @Override
    public void error(Object sender, String message) {
        CoreLogger.Error(UNITY_ENUM_TYPE, UNITY_TAG_PREFIX + sender.toString(), message);
    }
}
