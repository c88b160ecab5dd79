package com.soldelin.core.frontend.obfuscatedata;

import com.soldelin.core.frontend.logging.Logger;

/**
 * Every message is logged under the tag "ObfuscateData".
 */
public class LocalLogger {
    private final String prefix;
    private final Object tag;

    public LocalLogger(String prefix) {
        this.tag = "ObfuscateData";

        if (prefix == null) {
            prefix = "";
        }

        // A null or empty prefix adds nothing, while a prefix such as "Bridge" becomes "Bridge: ".
        this.prefix = 0 < prefix.length() ? prefix + ": " : prefix;
    }

    public void error(String message) {
        Logger.error(tag, prefix + message);
    }
}
