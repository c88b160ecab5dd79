package com.soldelin.core.frontend.obfuscatedata;

import android.content.Context;

import com.soldelin.core.frontend.obfuscatedata.utils.Base64Wrapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns a text into its obfuscated Base64 text and back, with the transformation named by
 * R.string.obfuscator and the key R.string.inno_key. The same text always gives the same
 * obfuscated text, so an obfuscated key finds its entry again.
 */
public class ObfuscatePreferencesCrypto {
    private final Base64Wrapper base64;
    private final String transformation;
    private final SecretKeySpec key;

    public ObfuscatePreferencesCrypto(Context context, Base64Wrapper base64) {
        this.base64 = base64;
        this.transformation = context.getString(R.string.obfuscator);
        // The algorithm is the transformation's first part, e.g. "AES" of "AES/ECB/PKCS5Padding".
        this.key = new SecretKeySpec(context.getString(R.string.inno_key).getBytes(StandardCharsets.UTF_8),
                transformation.split("/")[0]);
    }

    public String obfuscate(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return base64.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String deobfuscate(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(base64.decode(text)), StandardCharsets.UTF_8);
    }
}
