/*
 * Produces a hash of either a raw string or a parameter map. signParams turns the map into a
 * sorted key=value query string, then signString hashes it with SHA-256 or with HMAC-SHA512 under
 * hmacKey. The hash type is fixed at construction, and the one-argument constructor leaves hmacKey
 * null, so it suits SHA-256 only.
 */
package com.qualevia.tapngosdk.security;

import com.qualevia.tapngosdk.security.hash.spi.HmacHasher;
import com.qualevia.tapngosdk.security.hash.spi.ShaHasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SignatureGenerator {
    String hmacKey;

    public enum HashType {
        HashTypeSHA256, HashTypeHMACSHA512
    }

    HashType hashType;

    public SignatureGenerator(HashType hashType) {
        this.hashType = hashType;
    }

    public SignatureGenerator(HashType hashType, String hmacKey) {
        this.hmacKey = hmacKey;
        this.hashType = hashType;
    }

    /**
     * Keys sort in String natural order and empty values are dropped, so {b="2", a="1", c=""}
     * gives "a=1&b=2". Values are joined raw, without URL encoding.
     */
    private String buildQuery(HashMap<String, String> params) {
        List<String> paramName = new ArrayList<String>(params.keySet());
        paramName.size();
        String query = "";
        Collections.sort(paramName);

        for (String key : paramName) {
            if (params.get(key).isEmpty()) {
                continue;
            }

            if (!query.isEmpty()) {
                query += "&";
            }
            query += key + "=" + params.get(key);
        }

        return query;
    }

    public String signParams(HashMap<String, String> params) throws Exception {
        //sorts the keys and concatenates the non-empty params before signing
        if (params == null)
            throw new RuntimeException();

       String query = buildQuery(params);
       return signString(query);
    }

    public String signString(String param) throws Exception {
        //signs a query string
        switch (hashType) {
            case HashTypeSHA256:
                ShaHasher sha256 = new ShaHasher(
                        ShaHasher.Algorithm.SHA256);
                return sha256.hash(param);
            case HashTypeHMACSHA512:
                // HMAC mode throws without a non-empty key, which is what a generator built with
                // the one-argument constructor runs into.
                if (hmacKey == null || hmacKey.isEmpty())
                    throw new RuntimeException();

                HmacHasher hmac = new HmacHasher(
                        HmacHasher.Algorithm.HmacSHA512, hmacKey);
                return hmac.hash(param);
            default:
                throw new RuntimeException();
        }
    }
}
