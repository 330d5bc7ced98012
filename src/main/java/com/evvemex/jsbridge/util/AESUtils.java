package com.evvemex.jsbridge.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's config: AES/ECB/PKCS5Padding with a 128-bit key, the first 16 bytes of
 * the key text's UTF-8 (the request's sign; zero bytes fill a shorter one), the cipher text in
 * Base64 and the plain text in UTF-8.
 */
public class AESUtils {
    private static final AESUtils instance = new AESUtils();

    public static AESUtils getInstance() {
        return instance;
    }

    /**
     * Returns null when the data cannot be decrypted with the key.
     */
    public String decrypt(String data, String key) {
        try {
            byte[] raw = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
