package com.evvemex.jsbridge.util;

import com.evvemex.jsbridge.BaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request parameters: the pairs sorted by key and written key=value (the value as
 * String.valueOf gives it), each followed by '&', then "key=" and the stored ensignkey; the sign is the lower-case hex MD5 of that text in UTF-8.
 * Example: {b=2, a=x} with ensignkey "k" signs "a=x&b=2&key=k".
 */
public class SignUtils {

    public static String sign(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("key=").append(Sps.getEnsignkey(BaseApp.getApp()));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
