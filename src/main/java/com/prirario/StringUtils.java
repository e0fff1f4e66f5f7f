package com.prirario;

import java.net.URLEncoder;

/**
 * Text encodings for request fields.
 */
public class StringUtils {

    /**
     * URL-encodes (UTF-8) a value such as a third-party token for a request field.
     */
    public static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * URL-encodes Base64 upload data; the text is returned unchanged if that fails.
     */
    public static String convert(String text) {
        try {
            return encode(text);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * The tree holds no key or algorithm for the server's encrypted values, so this always throws
     * and callers keep the value as it came.
     */
    public static String decrypt(String code) throws Exception {
        throw new UnsupportedOperationException("no decryption available");
    }
}
