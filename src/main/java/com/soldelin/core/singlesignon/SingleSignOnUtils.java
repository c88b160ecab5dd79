/*
 * Null and zero-length strings count as empty; blank ones do not.
 */
package com.soldelin.core.singlesignon;

public class SingleSignOnUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
