/*
 * Holds one process-wide ErrorReporter. configure installs a non-null reporter, and getCurrent
 * returns it. If getCurrent is called before any configure, it installs and returns a
 * NoopErrorReporter, whose three methods do nothing. A later configure still replaces that
 * reporter.
 */
package com.soldelin.core.frontend.payment;

public class ErrorReporting {

    private static final LocalLogger logger = new LocalLogger(ErrorReporting.class.getSimpleName());
    private static ErrorReporter current = null;

    private ErrorReporting() {}

    public static void configure(ErrorReporter reporter) {
        // Null is rejected, so disabling error reporting means leaving it unconfigured, and
        // getCurrent never returns null.
        if (reporter == null) {
            throw new IllegalArgumentException("Reporter must not be null.\nIf you don't want to use error reporting, do not configure it.");
        }
        current = reporter;
        logger.debug("Error reporting is enabled.");
    }

    public static ErrorReporter getCurrent() {
        if (current == null) {
            // The no-op reporter stays until configure is called, so "disabled" is logged only on
            // the first fallback.
            current = new ErrorReporting.NoopErrorReporter();
            logger.debug("Error reporting is disabled.");
        }
        return current;
    }

    static class NoopErrorReporter implements ErrorReporter {

        private NoopErrorReporter() {}

        @Override
        public void setCustomKey(String key, String value) {
            // Do nothing
        }

        @Override
        public void logNonFatalEvent(String message) {
            // Do nothing
        }

        @Override
        public void log(String message) {
            // Do nothing
        }
    }
}
