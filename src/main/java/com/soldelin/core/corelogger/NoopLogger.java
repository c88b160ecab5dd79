package com.soldelin.core.corelogger;

/**
 * CoreLogger's default until the game configures one: drops every message.
 */
public class NoopLogger implements Logger {
    @Override
    public void verbose(String tag, String message) {    }

    @Override
    public void log(String tag, String message) {    }

    @Override
    public void info(String tag, String message) {    }

    @Override
    public void warning(String tag, String message) {    }

    @Override
    public void error(String tag, String message) {    }
}
