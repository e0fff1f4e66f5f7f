package com.prirario;

import java.security.MessageDigest;

/**
 * Text encodings for request fields.
 */
public class StringUtils {

    /**
     * The MD5 hash of the UTF-8 text as 32 lower-case hex digits, e.g. of a third-party open id.
     */
    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * URL-encodes (UTF-8) Base64 upload data; the text is returned unchanged if that fails.
     */
    public static String encodeParam(String text) {
        return AndroidUtils.urlEncode(text);
    }

    /**
     * The tree holds no key or algorithm for the server's encrypted values, so this always throws
     * and callers keep the value as it came.
     */
    public static String decrypt(String code) throws Exception {
        throw new UnsupportedOperationException("no decryption available");
    }
}
