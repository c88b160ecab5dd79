package com.soldelin.core.frontend.commons;

/**
 * Convenience definitions for Commons
 */
public final class R {
    private R() {
    }
}
