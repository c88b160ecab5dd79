/*
 * Forwards messages to the static Logger under the fixed tag "Payment", prefixed with the name
 * given at construction.
 */
package com.soldelin.core.frontend.payment;

import android.util.Log;

import com.soldelin.core.frontend.logging.Logger;

public class LocalLogger {
    private final String prefix;
    private final Object tag;

    public LocalLogger(String prefix) {
        this.tag = "Payment";

        if (prefix == null) {
            prefix = "";
        }

        // A non-empty prefix gets ": " appended, so prefix "PaymentConfig" and message "x" log
        // "PaymentConfig: x", while a null or empty prefix adds nothing.
        this.prefix = 0 < prefix.length() ? prefix + ": " : prefix;
    }

    public void verbose(String message) {
        Logger.verbose(tag, prefix + message);
    }

    public void debug(String message) {
        Logger.debug(tag, prefix + message);
    }

    public void warning(String message) {
        Logger.warning(tag, prefix + message);
    }

    public void error(String message) {
        Logger.error(tag, prefix + message);
    }

    public void error(String message, Throwable error) {
        // The stack trace follows the message on a new line in one error entry.
        Logger.error(tag, prefix + message + "\n" + Log.getStackTraceString(error));
    }
}
