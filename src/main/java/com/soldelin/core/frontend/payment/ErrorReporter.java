package com.soldelin.core.frontend.payment;

/**
 * The game's crash and error reporter, handed in through {@link ErrorReporting#configure}.
 */
public interface ErrorReporter {
    void setCustomKey(String key, String value);

    void logNonFatalEvent(String message);

    void log(String message);
}
