package com.soldelin.core.frontend.commons;

/**
 * String helpers shared by the frontend modules.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for the empty string; whitespace counts as content.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
