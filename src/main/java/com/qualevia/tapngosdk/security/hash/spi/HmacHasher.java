/*
 * Computes an HMAC of a UTF-8 message under a UTF-8 text key, making a fresh Mac on each call, and
 * returns lower-case hex through toHex, which ShaHasher also uses.
 */
package com.qualevia.tapngosdk.security.hash.spi;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC of a UTF-8 string with a text key, as lower-case hex.
 */
public class HmacHasher {
    public enum Algorithm {
        HmacSHA512
    }

    private final Algorithm algorithm;
    private final String key;

    public HmacHasher(Algorithm algorithm, String key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public String hash(String msg) throws Exception {
        Mac mac = Mac.getInstance(algorithm.name());
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algorithm.name()));
        return toHex(mac.doFinal(msg.getBytes("UTF-8")));
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Negative bytes are formatted unsigned, two digits each: byte -85 gives "ab", so an
            // SHA-512 result gives 128 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
