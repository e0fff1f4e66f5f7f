/*
 * Wraps RsaCipher with OAEP SHA-1/MGF1 padding under the given public key. encrypt takes a plain
 * string, while encryptMap first turns a string map into JSON object text and then encrypts that.
 * Each call builds a new RsaCipher, so no cipher state is kept between calls.
 */
package com.qualevia.tapngosdk.security;

import com.qualevia.tapngosdk.security.cipher.spi.RsaCipher;

import java.util.HashMap;

import org.json.JSONObject;

public class RsaEncryptor {
    String publicKey;
    PaddingMode mode;
    private HashMap params;

    public RsaEncryptor(PaddingMode paddingMode, String key) {
        mode = paddingMode;
        publicKey = key;
    }

    /**
     * Entries go into the JSONObject in HashMap iteration order. A put that throws is skipped so
     * the remaining entries still go in, and with org.json a null value leaves its key out of the
     * text.
     */
    private String toJsonString(HashMap<String, String> params) {
        JSONObject obj = new JSONObject();
        for (String key : params.keySet()) {
            try {
                obj.put(key, params.get(key));
            } catch (Exception e) {
                //ignore the exception
            }
        }
        return obj.toString();
    }

    public String encrypt(String msg) throws Exception {
        // A null message throws RuntimeException before any cipher is created.
        if (msg == null)
            throw new RuntimeException();

        switch (mode) {
            case RSA_ECB_OAEPWithSHA1AndMGF1Padding:
                return new RsaCipher(
                        RsaCipher.Transformation.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING,
                        publicKey, null).encrypt(msg);
            default:
                throw new RuntimeException();
        }
    }

    public String encryptMap(HashMap<String, String> map) throws Exception{
        if (map == null) {
            // A null map is rejected the same way, before serialisation.
            throw new RuntimeException();
        }

        String msg = toJsonString(map);

        switch (mode) {
            case RSA_ECB_OAEPWithSHA1AndMGF1Padding:
                return new RsaCipher(
                        RsaCipher.Transformation.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING,
                        publicKey, null).encrypt(msg);
            default:
                throw new RuntimeException();
        }
    }

    public enum PaddingMode {
        RSA_ECB_OAEPWithSHA1AndMGF1Padding
    }
}
