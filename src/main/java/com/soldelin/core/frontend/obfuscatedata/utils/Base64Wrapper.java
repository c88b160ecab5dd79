package com.soldelin.core.frontend.obfuscatedata.utils;

import android.util.Base64;

/**
 * Base64 text over android.util.Base64, on one line, so that it can serve as a preference key.
 */
public class Base64Wrapper {
    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
