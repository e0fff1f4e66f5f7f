/*
 * Hashes a UTF-8 string with a plain SHA digest and returns it as lower-case hex through
 * HmacHasher.toHex.
 */
package com.qualevia.tapngosdk.security.hash.spi;

import java.security.MessageDigest;

/**
 * SHA digest of a UTF-8 string as lower-case hex.
 */
public class ShaHasher {
    public enum Algorithm {
        /**
         * The JCA name is held separately because a constant name cannot contain the hyphen.
         */
        SHA256("SHA-256");

        final String name;

        Algorithm(String name) {
            this.name = name;
        }
    }

    private final Algorithm algorithm;

    public ShaHasher(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String hash(String msg) throws Exception {
        return HmacHasher.toHex(MessageDigest.getInstance(algorithm.name).digest(msg.getBytes("UTF-8")));
    }
}
